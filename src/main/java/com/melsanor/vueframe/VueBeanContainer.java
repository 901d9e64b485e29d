package com.melsanor.vueframe;

import com.melsanor.vuebean.VueBean;

/**
 * A view that holds exactly one VueBean: installing the view places the bean in it, destroying
 * the view destroys the bean.
 */
public abstract class VueBeanContainer extends PreviewPanelBase
{
    protected VueBeanContainer(VueFrame frame)
    {
        super(frame);
    }

    /**
     * Places the bean in the view.
     */
    public abstract void attachVueBean();

    /**
     * Takes the bean out of the view and destroys it.
     */
    public abstract void destroyVueBean();

    @Override
    public void install()
    {
        // The bean is attached before the base class installs the view.
        attachVueBean();
        super.install();
    }

    @Override
    public void cleanup()
    {
        // The bean is destroyed before the base cleanup, the reverse of the install order.
        destroyVueBean();
        super.cleanup();
    }
}
