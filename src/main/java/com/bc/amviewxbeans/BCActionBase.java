/*
 * A base toolbar action configured by a button ID, an event ID and an optional enabling property
 * name. addViewToContext first calls Prepare, which finds the owning wrapper and loads the
 * resource bundle for its locale. It then decides from a DMS argument whether to enable the action
 * and, if enabled, inserts a button whose icon and tooltip come from that bundle. Prepare must run
 * before InsertButton, because InitButton reads m_Res. A click reaches perform through
 * actionPerformed. perform sends m_nEventID to the frame's original bean when one is stored, and
 * otherwise to the performer.
 */
package com.bc.amviewxbeans;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.ResourceBundle;

public class BCActionBase extends VueAction
{
	private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction";
	public String m_strResBundleName = null;
	public String m_strButtonID = null;
	public JVueWrapper m_pOwner = null;
	public CButton m_btn = null;
	public ResourceBundle m_Res = null;
	public Locale m_currentLocale = null;
	public String m_strPropertyName = null;
	public int m_nEventID = 0;
	/**
	 * Evaluated per instance, so a subclass's own simple name prefixes its messages.
	 */
	public String m_strClassName = this.getClass().getSimpleName();
	public boolean m_fSelectable = false;
    
	public BCActionBase(String strButtonID,int nEventID,String strProperty,boolean fSelectable)
    {
		super(strButtonID, "/" + RESOURCE_BUNDLE_NAME);	
		m_nEventID = nEventID;
		m_strPropertyName = strProperty;
		m_fSelectable = fSelectable;
		m_strResBundleName = RESOURCE_BUNDLE_NAME;
		m_strButtonID = strButtonID;
		setSelectable(true);
    }
    
    /**
     * Messages go to the owner when GetOwner has found one, and to standard output otherwise.
     */
    public void ShowInfoMsg(String strMessage)
    {
    	if(m_pOwner != null)
    	{
    		m_pOwner.ShowInfoMsg(m_strClassName + ":" + strMessage);
    	}
    	else
    	{
    		System.out.println(m_strClassName + ":" + strMessage);
    	}
    }
    
    @Override
	public void actionPerformed(ActionEvent event) 
    {
    	perform();
    }
    
    /**
     * Returns at once if an owner is cached. It first tries the frame's app object, then scans the
     * DMS arguments for one named "OwnerWrapper". If neither is found, m_pOwner stays null, so the
     * next call searches again.
     */
    public void GetOwner()
    {
		if(m_pOwner != null)
		{
			return;
		}
		
		try
		{
			VueFrame vf = this.getFrame();
			if(vf != null)
			{
				Object objTmp = vf.getApp();
				if(objTmp!=null)
				{
					if(objTmp instanceof JVueWrapper)
					{
						m_pOwner = (JVueWrapper)objTmp;
						ShowInfoMsg("GotOwner - " + m_strButtonID);
						return;
					}
				}
			}
			VueBean vueBean = this.getPerformer();
			if(vueBean != null)
			{
				ShowInfoMsg("Have vueBeans");
				DMSInfo info = vueBean.getDMSInfo();
				if(info != null)
				{
					Property[] args = info.getDMSArguments();
					if(args != null)
					{
						ShowInfoMsg("args " + args.length);
						for(int i=0; i < args.length;i++)
						{
							ShowInfoMsg("args " + i + " " + args[i].getName());
							if(args[i].getName().equals("OwnerWrapper"))
							{
								// A non-JVueWrapper attribute throws ClassCastException, which is
								// caught below and leaves m_pOwner null.
								m_pOwner = (JVueWrapper)(args[i].getAttribute("Object"));
								ShowInfoMsg("GotOwner - " + m_strButtonID);
								return;
							}
						}
					}
					else
					{
						ShowInfoMsg("No args");
					}
				}
				else
				{
					ShowInfoMsg("No DMSInfo");
				}
			}
		}
		catch(Exception ex)
		{
			ShowInfoMsg("Exception in GetOwner");
		}
    	
    }

    /**
     * The first argument whose name matches wins. The result is null when there is no bean, no
     * DMSInfo, no arguments or no match.
     */
    public String GetProperty(String strPropertyID)
    {
    	String strValue = null;
    	ShowInfoMsg("GetProperty -" + strPropertyID);
		VueBean vueBean = this.getPerformer();
		if(vueBean != null)
		{
			DMSInfo info = vueBean.getDMSInfo();
			if(info != null)
			{
				Property[] args = info.getDMSArguments();
				if(args != null)
				{
					for(int i=0; i < args.length;i++)
					{
						if(args[i].getName().equals(strPropertyID))
						{
							strValue = args[i].getValue();
							break;
						}
					}
				}
			}
		}
		ShowInfoMsg("GetProperty -" + strPropertyID + " Result=" + strValue);
		return(strValue);
    }
    
    protected void InitResources(String strLocale) 
    {
	    // The whole string is used as the language code, for example "en" or the owner's LOCALE
	    // value.
	    m_currentLocale=new Locale(strLocale);
	    // An exception such as MissingResourceException is not caught here, so it propagates
	    // through Prepare to addViewToContext.
	    m_Res=ResourceBundle.getBundle(m_strResBundleName, m_currentLocale);
	 }
    
    public void InitButton(CButton button, String resourceKey) 
    {
		button.setOpaque(false);
		try 
		{
		   // Resources.nextPart then reads the entry part by part: first the category, then the
		   // icon name, then the optional tooltip. Any failure, such as a missing key or a null
		   // m_Res, is swallowed and leaves the button without an icon or tooltip.
		   String strRes = m_Res.getString(resourceKey);
	
	       StringBuffer buffer = strRes == null ? null : new StringBuffer(strRes);
	       
	       // Skip the category part
	       Resources.nextPart(buffer);
	       
	       String iconName = Resources.nextPart(buffer);
	       
	         CIcon icon = IconCache.loadIcon(iconName);	      
	         button.setIcon(icon);
	      String tooltip = Resources.nextPart(buffer);
	      if (tooltip != null)
	         button.setToolTipText(tooltip);
	
		} 
		catch (Exception e) 
		{
		}
	 }
    
    public void InsertButton(Object context)
    {
    	// Other context types get no button, and this is silent.
    	if (context instanceof CToolBar) 
    	{
    		CToolBar toolBar = (CToolBar)context;
    		m_btn = GUIFactory.createButton();
    		InitButton(m_btn,m_strButtonID);
	    	toolBar.add((Component)m_btn);
	    	// The action listens to its own button, so a click calls actionPerformed and then
	    	// perform.
	    	m_btn.addActionListener(this);
	    	m_btn.setBorder(null);
    	}
    }
    
    public void Prepare(VueBean vueBean,VueFrame vf)
    {
    	GetOwner();
		// Used when no owner is found; otherwise the owner's LOCALE value replaces it.
		String strLocale = "en";
		if(m_pOwner != null)
		{
			strLocale = m_pOwner.getValue("LOCALE");
		}
		InitResources(strLocale);
    }
    public void addViewToContext(Object context,String includedViews) 
	{
    	Prepare(this.getPerformer(),this.getFrame());
		boolean fEnable = true;
		// With no property name the action is always enabled. Otherwise a missing, empty or "0"
		// value disables it, and anything else enables it.
		if(m_strPropertyName != null && !m_strPropertyName.isEmpty())
		{
			String strValue = GetProperty(m_strPropertyName);	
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
		}
		if (fEnable)
		{
			InsertButton(context);
		}
		ShowInfoMsg("Set enable " + fEnable);
		setEnabled(fEnable);
	}

    public void perform() 
    {
    	ShowInfoMsg("Perform Action!!!!");
    	VueFrame vueframeTmp = this.getFrame();
    	VueBean vbOriginal = null;
    	if(vueframeTmp != null)
    	{
    		vbOriginal = (VueBean)(vueframeTmp.getFrameProperty("ORIGINAL_VUEBEAN"));
    		// When an original bean is stored on the frame, preview mode is exited and printers
    		// freed before the event goes to that bean. The method then returns without notifying
    		// the performer.
    		if(vbOriginal != null)
    		{    		
    			getFrame().getVueController().exitPreviewMode();
    			getFrame().getVueController().freePrinters();
    			vbOriginal.notifyVueEvent(1, m_nEventID);
    			return;
    		}
    	}
		VueBean vueBean = this.getPerformer();
		if (vueBean != null) 
		{
			vueBean.notifyVueEvent(1, m_nEventID);
		} 
	}

    
}
