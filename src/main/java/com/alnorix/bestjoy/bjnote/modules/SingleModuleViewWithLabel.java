/*
 * Builds a row for one module from a layout resource. getLayoutResId names the layout, and
 * initView fills it from the Module: the icon, the label or its absence, and the container's id.
 * initView also keeps the container, and setOnClickListener later hands the click listener to it
 * as well as to the base class.
 */
package com.alnorix.bestjoy.bjnote.modules;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings.Module;
import com.alnorix.bestjoy.bjnote.modules.ModuleViewFactory.ModuleView;

/**
 * A row of one module: its icon and, when hasLabel is true, its label. The row's container takes
 * the module's view id and the click listener, so a shared listener tells modules apart by getId()
 * and a caller can find the row by that id.
 */
public class SingleModuleViewWithLabel extends ModuleView {
    private View mModuleView;
    private Module mModuleInfo;
    private boolean mHasLabel;

    public SingleModuleViewWithLabel(Module moduleInfo, boolean hasLabel) {
        mModuleInfo = moduleInfo;
        mHasLabel = hasLabel;
    }

    @Override
    protected void setOnClickListener(OnClickListener listener) {
        // The base class gets the listener too, and the container gets it below because the
        // container carries the module's id.
        super.setOnClickListener(listener);
        // Requires initView to have run first.
        mModuleView.setOnClickListener(listener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.module_one_colum_with_icon_label;
    }

    @Override
    public void initView(View moduleLayout) {
        mModuleView = moduleLayout.findViewById(R.id.module1);
        // The container's layout id R.id.module1 is replaced by the module's id, so from here on
        // the container is found by mModuleInfo.mId; a later findViewById(R.id.module1) on this
        // layout no longer finds it.
        mModuleView.setId(mModuleInfo.mId);
        ImageView iconView = (ImageView) moduleLayout.findViewById(R.id.module1_icon);
        iconView.setImageResource(mModuleInfo.mIconResId);
        // Without a shown label the icon still names the module for accessibility.
        iconView.setContentDescription(moduleLayout.getContext().getString(mModuleInfo.mLabelResId));
        TextView labelView = (TextView) moduleLayout.findViewById(R.id.module1_label);
        if (mHasLabel) {
            // Fake bold makes the label's text heavier through its Paint, without a bold typeface.
            labelView.getPaint().setFakeBoldText(true);
            labelView.setText(mModuleInfo.mLabelResId);
        } else {
            // GONE rather than INVISIBLE, so the unused label takes no space in the row.
            labelView.setVisibility(View.GONE);
        }
    }
}
