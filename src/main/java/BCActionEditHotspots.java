/*
 * Toolbar action that sends event 876 to the performer bean. Unlike the other hotspot actions, it
 * starts enabled and selectable. Whether its button appears is decided when the view is added to a
 * context, from two properties read through the helper. Its file and view event handlers only log
 * what arrives.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

/**
 * Action that sends the edit hotspots event to the performer.
 */
public class BCActionEditHotspots extends VueAction {

	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; //$NON-NLS-1$
	private static final String BUTTON_ID = "EDIT_HOTSPOTS"; //$NON-NLS-1$
	public BCActionHelper m_BtnHelper = null;
	
	public BCActionEditHotspots() {
		super(BUTTON_ID,"/" + RESOURCE_BUNDLE_NAME); //$NON-NLS-1$
		// The view listener is set before the helper is built; the helper is given this action,
		// the shared resource bundle name and this button id.
		setViewListener(true);
		m_BtnHelper = new BCActionHelper(this,RESOURCE_BUNDLE_NAME,BUTTON_ID);
		setSelectable(true);
		setEnabled(true); // enabled default
	}	
	public void perform() {
        System.out.println("Perform BCActionEditHotspots:!!!!");
		// With no performer attached, perform does nothing.
		VueBean performer=getPerformer();
		if(performer!=null) {
			performer.notifyVueEvent(1,876);
		}
	}	
	
	/**
	 * Inserts the action into the context and sets its state.
	 */
	@Override
	public void addViewToContext(Object context, String containedViews) {
		// The helper is prepared with the performer and frame before any property is read or the
		// button is inserted.
		m_BtnHelper.Prepare(getPerformer(), getFrame());
		// The button is shown unless a property turns it off, so a missing property leaves it
		// enabled.
		boolean fFlagEnable = true;
		String strTmp = m_BtnHelper.GetProperty("InWebClient");
		// Only the exact value "1" for InWebClient disables the button; null, empty or any other
		// value leaves the flag unchanged.
		if( strTmp != null && !strTmp.isEmpty() && strTmp.equals("1") )
		{
			fFlagEnable = false;
		}
		strTmp = m_BtnHelper.GetProperty("EditHotspotsEnable");
		// Only the exact value "0" turns the button off; for example, InWebClient "0" with
		// EditHotspotsEnable "1" keeps it on, while either rule matching turns it off.
		if( strTmp != null && !strTmp.isEmpty() && strTmp.equals("0") )
		{
			fFlagEnable = false;
		}
		if( fFlagEnable )
		{
			m_BtnHelper.InsertButton(context);
		}
		// This overrides the enabled state set in the constructor, so a hidden button is also
		// disabled.
		setEnabled(fFlagEnable);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
        perform();
    }
    
	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
			case 4: 
				System.out.println("BCActionEditHotspots:VueEvent.ONSETFILE");
			break;
			case 9:
				System.out.println("BCActionEditHotspots:VueEvent.ONPAGELOADED");
				Object objParam = e.getParameter();
				if( objParam != null  )
				{
					String strParam = objParam.toString();
					// A page-loaded event gets the extra log line only when its parameter's text
					// is "100".
					if( strParam.equals("100") )
					{
						System.out.println(" BCActionEditHotspots:ActionListener - File Loaded");
					}
				}
				break;
			case 18: 
				System.out.println("BCActionEditHotspots:VueEvent.ONPAGELOADED");
				break;

		}
	}
	
	public void onViewEvent(VueEvent e) {
		switch(e.getEvent()) {
			case 3011:
				System.out.println("BCActionEditHotspots:VueEvent.ONENDPAINT");
				break;
			case 3020:
				System.out.println("BCActionEditHotspots:VueEvent.ONVIEWCHANGED");		
				break;
			case 3040:
				System.out.println("BCActionEditHotspots:VueEvent.ONOPTIONSCHANGED");
				break;
		}
	}	

}
