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
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * What BCActionBase gives its subclasses, for an action that extends another class and holds
 * this helper instead: it finds the owning wrapper, reads DMS arguments, loads the action's
 * bundle in the owner's locale and puts the action's button on a toolbar. The action itself
 * stays the button's listener.
 */
public class BCActionHelper
{
	/**
	 * Set by GetOwner during Prepare. It stays null until a lookup succeeds, and until then
	 * messages go to standard output.
	 */
	public JVueWrapper m_pOwner = null;
	public CButton m_btn = null;
	private VueAction m_Action = null;
	private String m_strResBundleName = null;
	private String m_strButtonID = null;
	private String m_strClassName = null;
	private ResourceBundle m_Res = null;
	private VueBean m_VueBean = null;
	private VueFrame m_VueFrame = null;

	/**
	 * @param action the action whose button this helper makes
	 * @param strResBundleName the bundle holding the button resource, without a leading "/"
	 * @param strButtonID the resource key of the button
	 */
	public BCActionHelper(VueAction action, String strResBundleName, String strButtonID)
	{
		m_Action = action;
		m_strResBundleName = strResBundleName;
		m_strButtonID = strButtonID;
		// The action's simple class name prefixes every message this helper shows.
		m_strClassName = action.getClass().getSimpleName();
	}

	public void ShowInfoMsg(String strMessage)
	{
		if (m_pOwner != null)
		{
			m_pOwner.ShowInfoMsg(m_strClassName + ":" + strMessage);
		}
		else
		{
			System.out.println(m_strClassName + ":" + strMessage);
		}
	}

	/**
	 * Looks up the owner once; a failed lookup is retried on the next Prepare. The frame's
	 * application object is tried first, then a DMS argument named "OwnerWrapper" whose
	 * "Object" attribute holds the wrapper.
	 */
	private void GetOwner()
	{
		// Once found, the owner is kept, even when a later Prepare brings another frame or bean.
		if (m_pOwner != null)
		{
			return;
		}
		try
		{
			// instanceof is also false when the frame has no application object, so a null app
			// falls through to the DMS arguments.
			if (m_VueFrame != null && m_VueFrame.getApp() instanceof JVueWrapper)
			{
				m_pOwner = (JVueWrapper) m_VueFrame.getApp();
				ShowInfoMsg("GotOwner - " + m_strButtonID);
				return;
			}
			Property[] args = GetDMSArguments();
			// With no bean or no DMS info, args is null and the loop ends at once, leaving the
			// owner null.
			for (int i = 0; args != null && i < args.length; i++)
			{
				if (args[i].getName().equals("OwnerWrapper"))
				{
					// A value that is not a JVueWrapper throws ClassCastException, which the catch
					// below absorbs. A null attribute leaves the owner null, and the lookup runs
					// again on the next Prepare.
					m_pOwner = (JVueWrapper) args[i].getAttribute("Object");
					ShowInfoMsg("GotOwner - " + m_strButtonID);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure leaves m_pOwner null, so the next Prepare retries the lookup.
			ShowInfoMsg("Exception in GetOwner");
		}
	}

	private Property[] GetDMSArguments()
	{
		// The bean is null until Prepare has run, and then there are no arguments.
		DMSInfo info = (m_VueBean != null) ? m_VueBean.getDMSInfo() : null;
		return (info != null) ? info.getDMSArguments() : null;
	}

	/**
	 * Returns the value of the first DMS argument with the given name, or null when there is no
	 * bean, no DMS info or no match.
	 */
	public String GetProperty(String strPropertyID)
	{
		String strValue = null;
		Property[] args = GetDMSArguments();
		for (int i = 0; args != null && i < args.length; i++)
		{
			// The first argument with a matching name wins, and later duplicates are ignored.
			if (args[i].getName().equals(strPropertyID))
			{
				strValue = args[i].getValue();
				break;
			}
		}
		ShowInfoMsg("GetProperty -" + strPropertyID + " Result=" + strValue);
		return strValue;
	}

	/**
	 * The resource string is split into parts: the first is the text, shown when the second, the
	 * icon, is not found (no icons are shipped), and the third, if present, is the tooltip.
	 */
	private void InitButton(CButton button, String resourceKey)
	{
		button.setOpaque(false);
		try
		{
			// Before Prepare, m_Res is null. That case, and a missing key
			// (MissingResourceException), both end in the catch and leave a blank button.
			StringBuffer buffer = new StringBuffer(m_Res.getString(resourceKey));
			String text = Resources.nextPart(buffer);
			CIcon icon = IconCache.loadIcon(Resources.nextPart(buffer));
			button.setIcon(icon);
			// The text is shown only when no icon loads.
			if (icon == null)
				button.setText(text);
			String tooltip = Resources.nextPart(buffer);
			if (tooltip != null)
				button.setToolTipText(tooltip);
		}
		catch (Exception e)
		{
			ShowInfoMsg("No button resource " + resourceKey);
		}
	}

	/**
	 * Adds the action's button when the context is a toolbar; any other context gets none.
	 */
	public void InsertButton(Object context)
	{
		if (context instanceof CToolBar)
		{
			CToolBar toolBar = (CToolBar) context;
			// Each call makes a new button and replaces m_btn. A button added by an earlier call
			// stays on its toolbar.
			m_btn = GUIFactory.createButton();
			InitButton(m_btn, m_strButtonID);
			toolBar.add((Component) m_btn);
			// The action, not this helper, is the listener, so clicks reach the action's own
			// handler.
			m_btn.addActionListener(m_Action);
			m_btn.setBorder(null);
		}
	}

	/**
	 * Keeps the performer and frame, finds the owner and loads the bundle in the owner's
	 * "LOCALE"; without an owner, or when the owner has no LOCALE, "en" is used.
	 */
	public void Prepare(VueBean vueBean, VueFrame vf)
	{
		m_VueBean = vueBean;
		m_VueFrame = vf;
		// The owner must be looked up before the locale, which is read from it.
		GetOwner();
		String strLocale = (m_pOwner != null) ? m_pOwner.getValue("LOCALE") : null;
		// ResourceBundle.getBundle throws MissingResourceException when no bundle of that name
		// exists. Nothing here catches it, so it leaves Prepare.
		m_Res = ResourceBundle.getBundle(m_strResBundleName, new Locale(strLocale != null ? strLocale : "en"));
	}
}
