/*
 * Toolbar action that sends event 820 when triggered. It first looks in the frame for a stored
 * "ORIGINAL_VUEBEAN". If one is present, it leaves preview mode, frees the printers and notifies
 * that bean. Otherwise it notifies the current performer. Its file and view handlers only log.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.ActionEvent;

public class BCActionExitPrintPreview extends VueAction {

	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; //$NON-NLS-1$
	private static final String BUTTON_ID = "EXIT_PREVIEW"; //$NON-NLS-1$
	public BCActionHelper m_BtnHelper = null;
	
	public BCActionExitPrintPreview() {
		super(BUTTON_ID,"/" + RESOURCE_BUNDLE_NAME); //$NON-NLS-1$
		m_BtnHelper = new BCActionHelper(this,RESOURCE_BUNDLE_NAME,BUTTON_ID);
		// No enabled or selectable state is set here, so both keep whatever the base action starts
		// with.
		setViewListener(true);
	}	
	public void perform() {
        System.out.println("Perform Action BCActionExitPrintPreview!!!!");
        VueFrame vueframeTmp = getFrame();
        if( vueframeTmp != null )
        {
           // The frame property is cast to VueBean, so a value of any other type throws
           // ClassCastException here.
           VueBean vbOriginal = (VueBean) vueframeTmp.getFrameProperty("ORIGINAL_VUEBEAN");
           if(  vbOriginal != null )
           {
        	  // Preview is exited and printers are freed before the original bean is notified. The
        	  // return then keeps the performer from being notified a second time.
        	  getFrame().getVueController().exitPreviewMode();
        	  getFrame().getVueController().freePrinters();
 	          vbOriginal.notifyVueEvent( 1, 820);
 	          return;
           }
        }
		// This is the fallback when there is no frame or no stored original bean; a null performer
		// means no event is sent.
		VueBean performer=getPerformer();
		if(performer!=null) {
			performer.notifyVueEvent( 1, 820);
		}
	}	

	/**
	 * Inserts the action into the context and sets its state.
	 */
	@Override
	public void addViewToContext(Object context, String containedViews) {
		// The helper is prepared with the performer and frame before the button is inserted.
		m_BtnHelper.Prepare(getPerformer(), getFrame());
		m_BtnHelper.InsertButton(context);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
        perform();
    }

	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
			case 4: 
				System.out.println("VueEvent.ONSETFILE");
				break;
		}
	}
	
	public void onViewEvent(VueEvent e) {
		switch(e.getEvent()) {
			case 3020:
				System.out.println("VueEvent.ONVIEWCHANGED");				
				break;
		}
	}	
	
}
