/*
 * A toolbar action that toggles hotspot display. When it is added to a view context, it prepares
 * its helper, makes sure the frame has a hotspot manager, and reads two DMS argument properties.
 * One property decides whether the button is inserted and enabled, and the other sets its initial
 * selected state. Clicking runs perform, which sends a fixed event to the performer bean. File
 * events only log, except that a code-9 event whose parameter is "100" sets a static loaded flag.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.event.ActionEvent;

public class ToggleShowHotspots extends VueAction
{
	private static final boolean VERBOSE = true;
	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction";
	private static final String BUTTON_ID = "TOGGLE_SHOW_HOTSPOTS";
	/**
	 * Built in the constructor, so addViewToContext can call Prepare and GetProperty on it without
	 * a null check.
	 */
	public BCActionHelper m_BtnHelper = null;
	
	/**
	 * Static, so it is shared by every instance; it is set once a matching file event arrives and
	 * is never reset in this class.
	 */
	private static boolean m_fFileLoaded = false;
	
	public ToggleShowHotspots()
	{
		super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);		
		setViewListener(true);
		setSelectable(true);
		m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
	}

	public void perform() 
	{
		System.out.println("Perform Action ToggleShowHotspots!");
		VueBean vueBean = this.getPerformer();
		if (vueBean != null) 
		{
			vueBean.notifyVueEvent(1, 779);
		} 
	}

	/**
	 * Lazily creates one manager per frame and stores it under "HOTSPOT_MANAGER", so later calls
	 * on the same frame reuse it.
	 */
	private HotSpotManager getHotSpotManager() 
	{
		HotSpotManager hsm = (HotSpotManager) getFrame().getFrameProperty("HOTSPOT_MANAGER");
		if(hsm == null) 
		{
			hsm = new HotSpotManager(getPerformer());
			getFrame().setFrameProperty("HOTSPOT_MANAGER", hsm);
		}
		return hsm;
	}

	public void addViewToContext(Object context,String includedViews) 
	{
		m_BtnHelper.Prepare(this.getPerformer(),this.getFrame());
		// Ensures the frame has a hotspot manager registered
		getHotSpotManager();
		VueBean vueBean = this.getPerformer();
		boolean fEnable = true;
		boolean fSelected = false;
	
		vueBean.getFile();
		
		// A missing or empty value disables the button, "0" disables it, and any other value, such
		// as "1" or "yes", enables it.
		String strValue = m_BtnHelper.GetProperty("HotspotsEnable");
		if(strValue != null && !strValue.isEmpty())
		{
			if(strValue.equals("0"))
			{
				fEnable = false;
			}
			else
			{
				fEnable = true;
			}
		}
		else
		{
			fEnable = false;
		}
		// The same rule decides whether the toggle starts selected.
		strValue = m_BtnHelper.GetProperty("HotspotsVisible");
		if(strValue != null && !strValue.isEmpty())
		{
			if(strValue.equals("0"))
			{
				fSelected = false;
			}
			else
			{
				fSelected = true;
			}
		}
		else
		{
			fSelected = false;
		}
		// The button is added to the toolbar only when enabled, but setEnabled and setSelected run
		// either way.
		if (fEnable)
		{
			m_BtnHelper.InsertButton(context);
		}
		setEnabled(fEnable);
		setSelected(fSelected);
	}
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		perform();		
	}
	
	public void onFileEvent(VueEvent e) 
	{
		switch (e.getEvent()) 
		{
			case 4:
			{
				System.out.println("VueEvent.ONSETFILE");
				break;
			}
			case 18:
			{
				System.out.println("VueEvent.ONPAGELOADED");
				break;
			}  
			case 9:  
			{
				System.out.println("VueEvent.ONPAGELOADED");
				Object objParam = e.getParameter();
				if(objParam != null)
				{
					String strParam = objParam.toString();
					// Compares the string form of the parameter, so an Integer 100 and the String
					// "100" both match.
					if(strParam.equals("100"))
					{
						System.out.println(" ActionListener - File Loaded");
						m_fFileLoaded = true;
					}
				}
				break;
			}	  
		}
	}
	
	public void onViewEvent(VueEvent e) 
	{
		switch (e.getEvent()) 
		{
		case 3020:
		{
			
			System.out.println("VueEvent.ONVIEWCHANGED");
			break;
		}
		case 3011:
		{

			System.out.println("VueEvent.ONENDPAINT");
			break;
		}
		case 3040:
		{
			System.out.println("VueEvent.ONOPTIONSCHANGED");
			break;
		}	  
		}
	}
}
