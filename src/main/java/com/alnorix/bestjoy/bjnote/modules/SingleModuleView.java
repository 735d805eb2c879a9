/*
 * Shows one module as a single icon from the one-column layout, giving the icon the module's view
 * id and drawable. A constructor listener is attached in initView; setOnClickListener puts a later
 * one straight on the icon, so it needs createView first.
 */
package com.alnorix.bestjoy.bjnote.modules;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings.Module;
import com.alnorix.bestjoy.bjnote.modules.ModuleViewFactory.ModuleView;

public class SingleModuleView extends ModuleView{
    protected ImageView mModule1View;
    protected Module mModule1Info;
    /**
     * Separate from the base field of the same name: the constructor fills this one, while
     * setOnClickListener stores into the base field through super.
     */
    protected OnClickListener mOnClickListener;
    public SingleModuleView(Module module1Info, OnClickListener onClickListener) {
        mModule1Info = module1Info;
        mOnClickListener = onClickListener;
    }
    
    public SingleModuleView(Module module1Info) {
        mModule1Info = module1Info;
    }
    
    @Override
    protected void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        mModule1View.setOnClickListener(listener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.module_one_colum;
    }

    @Override
    public void initView(View moduleLayout) {
        mModule1View = (ImageView) moduleLayout.findViewById(R.id.module1_icon);
        mModule1View.setId(mModule1Info.mId);
        mModule1View.setImageResource(mModule1Info.mIconResId);
        if (mOnClickListener != null) {
            mModule1View.setOnClickListener(mOnClickListener);
        }
    }

}
