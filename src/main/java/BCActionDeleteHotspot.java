/*
 * Toolbar action that sends event 873 to the performer bean when triggered. It starts disabled and
 * not selectable, and its helper inserts its button when the view is added to a context. It
 * registers as a view listener, so it receives file and view events, but its handlers only log
 * them.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class BCActionDeleteHotspot extends VueAction {

	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; //$NON-NLS-1$
	private static final String BUTTON_ID = "DELETE_HOTSPOT"; //$NON-NLS-1$
	/**
	 * Built in the constructor from this action, the shared resource bundle name and the button
	 * id; addViewToContext relies on it being non-null.
	 */
	public BCActionHelper m_BtnHelper = null;
	
	public BCActionDeleteHotspot() {
		super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME); //$NON-NLS-1$
		m_BtnHelper = new BCActionHelper(this,RESOURCE_BUNDLE_NAME,BUTTON_ID);
		setSelectable(false);
		setEnabled(false); // disabled by default
		setViewListener(true);
	}	

	@Override
	public void addViewToContext(Object context, String containedViews) {
		// The helper is given the current performer and frame before the button is inserted.
		m_BtnHelper.Prepare(getPerformer(), getFrame());
		m_BtnHelper.InsertButton(context);
	}

	public void perform() {
        System.out.println("Perform BCActionDeleteHotspot:!!!!");
		// With no performer attached, perform does nothing.
		VueBean performer=getPerformer();
		if(performer!=null) {
			performer.notifyVueEvent(1,873);
		}

	}	
	
    @Override
    public void actionPerformed(ActionEvent e) {
        perform();
    }

	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
			case 4: 
				System.out.println("BCActionDeleteHotspot:VueEvent.ONSETFILE");
				break;
			case 9:
				System.out.println("BCActionDeleteHotspot:VueEvent.ONPAGELOADED");
				Object objParam = e.getParameter();
				if( objParam != null  )
				{
					String strParam = objParam.toString();
					// A page-loaded event only gets the extra log line when its parameter's text
					// is exactly "100"; a null parameter skips the check.
					if( strParam.equals("100") )
					{
						System.out.println(" BCActionDeleteHotspot:ActionListener - File Loaded");
					}
				}
				break;
			case 18: 
				System.out.println("BCActionDeleteHotspot:VueEvent.ONPAGELOADED");
				break;
		}
	}
	
	public void onViewEvent(VueEvent e) {
		switch(e.getEvent()) {
			case 3011:
				System.out.println("BCActionDeleteHotspot:VueEvent.ONENDPAINT");
				break;
			case 3020:
				System.out.println("BCActionDeleteHotspot:VueEvent.ONVIEWCHANGED");		
				break;
			case 3040:
				System.out.println("BCActionDeleteHotspot:VueEvent.ONOPTIONSCHANGED");
				break;
		}
	}	

}
