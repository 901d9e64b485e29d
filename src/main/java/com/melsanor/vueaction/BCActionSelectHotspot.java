/*
 * Toolbar action that sends event code 0x367 to the current VueBean when triggered. The button is
 * placed by a BCActionHelper, which is prepared with the performer and frame each time the action
 * is added to a context. The action starts disabled and not selectable, and it listens for view
 * events. Its file and view handlers only print trace lines.
 */
package com.melsanor.vueaction;

import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class BCActionSelectHotspot extends VueAction
{

  private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction";
  private static final String BUTTON_ID = "EDIT_HOTSPOTS";
  public BCActionHelper m_BtnHelper = null;

  /**
   * Constructor
  */
  public BCActionSelectHotspot() 
  {
    super("EDIT_HOTSPOTS", "/EditMarkupAction");
    // Built in the constructor so that addViewToContext can use the helper without a null check.
    m_BtnHelper = new BCActionHelper(this,RESOURCE_BUNDLE_NAME,BUTTON_ID);

    // the action is not selectable
    setSelectable(false);
    // the action starts disabled
    setEnabled(false);
    // Without this, onViewEvent would not receive view events.
    setViewListener(true);
    }

  @Override
  public void addViewToContext(Object context, String includedViews) 
  {
	  // The superclass version is not called, so only the helper places the button in the context.
	  m_BtnHelper.Prepare(getPerformer(), getFrame());
	  m_BtnHelper.InsertButton(context);
  }

  /**
   * Sends the hotspot selection event to the current VueBean.
   */
  public void perform() 
  {
	  System.out.println("Perform BCActionSelectHotspot:!!!!");

	  VueBean vueBean = this.getPerformer();
	  // With no performer there is no bean to notify, so the event is dropped.
	  if(vueBean != null)
		vueBean.notifyVueEvent(1, 0x367);
  }

	/**
	 * Button clicks go straight to perform, so a click and a programmatic call send the same
	 * event.
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		perform();
	}

	  /**
	   * Logs the file events of interest.
	   */
	public void onFileEvent(VueEvent e) {
		switch(e.getEvent())
		{
            case 4:
                System.out.println("BCActionSelectHotspot:VueEvent.ONSETFILE");
                break;
		case 9:
			{
				
				System.out.println("BCActionSelectHotspot:VueEvent.ONPAGELOADED");
				Object objParam = e.getParameter();
				if(objParam != null)
				{
					String strParam = objParam.toString();
					// Only a parameter whose text is exactly "100" prints the loaded message; any
					// other value, or null, prints nothing more.
					if(strParam.equals("100"))
						System.out.println(" BCActionSelectHotspot:ActionListener - File Loaded");
				}
			}
			break;
            case 18:
                // Prints the same label as case 9 but does not read the event parameter.
                System.out.println("BCActionSelectHotspot:VueEvent.ONPAGELOADED");
                break;
            default:
                break;

		}
	}

    public void onViewEvent(VueEvent e) {

        switch(e.getEvent())
        {
            case 3011:
                System.out.println("BCActionSelectHotspot:VueEvent.ONENDPAINT");
                break;
            case 3020:
                System.out.println("BCActionSelectHotspot:VueEvent.ONVIEWCHANGED");
                break;
            case 3040:
                System.out.println("BCActionSelectHotspot:VueEvent.ONOPTIONSCHANGED");
                break;
            default:
                break;
           
        }
    }

}
