/*
 * Toolbar action that sends event 872 to the performer bean when triggered. It starts disabled and
 * not selectable, and its helper inserts its button when the view is added to a context. It
 * registers as a view listener for file and view events, but its handlers only log them.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class BCActionNewHotspot extends VueAction {

	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; //$NON-NLS-1$
	private static final String BUTTON_ID = "NEW_HOTSPOT"; //$NON-NLS-1$
	/**
	 * Built in the constructor from this action, the shared resource bundle name and this button
	 * id, and used by addViewToContext.
	 */
	public BCActionHelper m_BtnHelper = null;
	
	public BCActionNewHotspot() {
		super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME); //$NON-NLS-1$
		m_BtnHelper = new BCActionHelper(this,RESOURCE_BUNDLE_NAME,BUTTON_ID);
		setSelectable(false);
		setEnabled(false); // disabled default
		setViewListener(true);
	}	

	@Override
	public void addViewToContext(Object context, String containedViews) {
		// The helper gets the current performer and frame before the button is inserted.
		m_BtnHelper.Prepare(getPerformer(), getFrame());
		m_BtnHelper.InsertButton(context);
	}

	public void perform() {
        System.out.println("Perform BCActionNewHotspot:!!!!");
		// With no performer attached, perform sends nothing.
		VueBean performer=getPerformer();
		if(performer!=null) {
			performer.notifyVueEvent(1,872);
		}

	}	
	
    @Override
    public void actionPerformed(ActionEvent e) {
        perform();
    }

	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
			case 4: 
				System.out.println("BCActionNewHotspot:VueEvent.ONSETFILE");
				break;
			case 9:
				System.out.println("BCActionNewHotspot:VueEvent.ONPAGELOADED");
				Object objParam = e.getParameter();
				if( objParam != null  )
				{
					String strParam = objParam.toString();
					// The "File Loaded" line is printed only when the page-loaded parameter's text
					// is exactly "100"; a null parameter skips it.
					if( strParam.equals("100") )
					{
						System.out.println(" BCActionNewHotspot:ActionListener - File Loaded");
					}
				}
				break;
			case 18: 
				System.out.println("BCActionNewHotspot:VueEvent.ONPAGELOADED");
				break;
		}
	}
	
	public void onViewEvent(VueEvent e) {
		switch(e.getEvent()) {
			case 3011:
				System.out.println("BCActionNewHotspot:VueEvent.ONENDPAINT");
				break;
			case 3020:
				System.out.println("BCActionNewHotspot:VueEvent.ONVIEWCHANGED");		
				break;
			case 3040:
				System.out.println("BCActionNewHotspot:VueEvent.ONOPTIONSCHANGED");
				break;
		}
	}	

}
