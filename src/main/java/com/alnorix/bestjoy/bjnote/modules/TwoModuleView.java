/*
 * Shows two modules side by side from a two-column layout, each cell with an icon and a bold
 * label. initView finds the two cell containers, and initModule binds each one's id, icon, label
 * and any constructor listener. setOnClickListener later puts one listener on both cells, so it
 * must come after createView.
 */
package com.alnorix.bestjoy.bjnote.modules;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings.Module;
import com.alnorix.bestjoy.bjnote.modules.ModuleViewFactory.ModuleView;

public class TwoModuleView extends ModuleView {
    private View mModule1View;
    private View mModule2View;
    private Module mModule1Info;
    private Module mModule2Info;
    private OnClickListener mOnClickListener;
    public TwoModuleView(Module module1Info, Module module2Info, OnClickListener onClickListener) {
        mModule1Info = module1Info;
        mModule2Info = module2Info;
        mOnClickListener = onClickListener;
    }
    
    public TwoModuleView(Module module1Info, Module module2Info) {
        mModule1Info = module1Info;
        mModule2Info = module2Info;
    }
    
    /**
     * The id goes on the cell container rather than the icon, so a click anywhere in the cell
     * reports the module's id. A NoId icon or label leaves the layout default; a missing label
     * TextView is tolerated, but a missing icon view fails when the module has an icon.
     */
    private void initModule(View moduleParent, Module moduleInfo) {
        ImageView moduleView = (ImageView) moduleParent.findViewById(R.id.module_icon);
        moduleParent.setId(moduleInfo.mId);
        if (moduleInfo.mIconResId != Module.NoId) {
            moduleView.setImageResource(moduleInfo.mIconResId);
        }
        if (mOnClickListener != null) {
            moduleParent.setOnClickListener(mOnClickListener);
        }
        TextView moduleLabelTV = (TextView) moduleParent.findViewById(R.id.module_label);
        if (moduleLabelTV != null && moduleInfo.mLabelResId != Module.NoId) {
            // Fake bold thickens the glyphs through the paint, so it works even when the font has
            // no bold face.
            moduleLabelTV.getPaint().setFakeBoldText(true);
            moduleLabelTV.setText(moduleInfo.mLabelResId);
        }
    }
    
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        mModule1View.setOnClickListener(listener);
        mModule2View.setOnClickListener(listener);
    }
 
    @Override
    public int getLayoutResId() {
        return R.layout.module_two_colums_with_icon_label;
    }

    @Override
    public void initView(View moduleLayout) {
        // Both cells use the same inner ids, module_icon and module_label, so initModule searches
        // within each cell container rather than the whole layout.
        mModule1View = moduleLayout.findViewById(R.id.module1);
        initModule(mModule1View, mModule1Info);
        mModule2View = moduleLayout.findViewById(R.id.module2);
        initModule(mModule2View, mModule2Info);
    }
}
