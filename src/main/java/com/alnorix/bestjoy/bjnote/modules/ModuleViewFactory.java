/*
 * Creates module rows. Each factory method builds a ModuleView subclass around its Module data and
 * calls createView, which inflates the subclass's layout, lets initView bind ids, icons and
 * labels, and appends the result to the parent. Callers then attach a click listener to the
 * returned ModuleView.
 */
package com.alnorix.bestjoy.bjnote.modules;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.alnorix.bestjoy.bjnote.modules.ModuleSettings.Module;

public class ModuleViewFactory {
    
    /**
     * Template for a row: subclasses supply the layout resource and the binding, while the base
     * handles inflation and attaching to the parent.
     */
    public static abstract class ModuleView {
        protected ViewGroup mParent;
        protected OnClickListener mOnClickListener;
        protected boolean isCallSuperCreateView;
        
        /**
         * Records the parent and takes the inflater from the parent's context, so callers need
         * only a ViewGroup; isCallSuperCreateView records that this path ran.
         */
        protected View createView(ViewGroup parent, boolean attachToRoot) {
            mParent = parent;
            isCallSuperCreateView = true;
            return createView(mParent, LayoutInflater.from(parent.getContext()), attachToRoot);
        }
        protected View createView(final ViewGroup parent, LayoutInflater layoutInflater, boolean attachToRoot) {
            // Inflating with the parent but without attaching gives the layout the parent's
            // LayoutParams, and the explicit addView below adds it exactly once, after initView
            // has bound it.
            View moduleLayout = layoutInflater.inflate(getLayoutResId(),
                    parent, false/* attachToRoot */);
            initView(moduleLayout);
            parent.addView(moduleLayout);
            return moduleLayout;
        }

        public abstract int getLayoutResId();
        
        public abstract void initView(View moduleLayout);

        protected View getParent() {
            return mParent;
        }

        protected void setOnClickListener(OnClickListener listener) {
            mOnClickListener = listener;
        }
    }
    
    /**
     * Returns the wrapper object rather than the Android View; the inflated row is already inside
     * viewParent when this returns.
     */
    public static ModuleView createTwoModuleView(final ViewGroup viewParent, Module module1Info, Module module2Info) {
        TwoModuleView twoModuleView = new TwoModuleView(module1Info, module2Info);
        twoModuleView.createView(viewParent, /*attachToRoot*/true);
        return twoModuleView;
    }
    
    public static ModuleView createSingleModuleView(final ViewGroup viewParent, Module module1Info) {
        return createSingleModuleViewWithLabel(viewParent, module1Info,/*hasLable*/false);
    }
    
    public static ModuleView createSingleModuleViewWithLabel(final ViewGroup viewParent, Module module1Info, boolean hasLable) {
        SingleModuleViewWithLabel module = new SingleModuleViewWithLabel(module1Info, hasLable);
        module.createView(viewParent,/*attachToRoot*/true);
        return module;
    }
    
}
