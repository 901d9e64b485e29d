/*
 * Builds the GUI description for a client, chosen case-insensitively by the property's value:
 * Authorization, Browse, Search or DMS. The property name must be "GUI". Browse, search and DMS
 * parts are fetched from the backend at most once per backend session while non-null, because they
 * are cached as session attributes under "browseGUI", "searchCriteria", "searchGUI" and "GUI".
 * Browse and search fall back to built-in defaults when the backend has nothing. An unrecognised
 * value yields null instead of an error.
 */
package com.melsanor.vuelink.wsclient.propactions;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropGUI implements DMSGetPropAction<DMSContextImp> , DMSDefs
{
	private final static Logger m_logger = LogManager.getLogger(GetPropGUI.class);

	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args,
			Property property) throws VuelinkException {
		// Rejects calls routed here for any other property name, with error code 1.
		if (!"GUI".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1, "Incorrect action (GUI) called for property name within query: " + property.getName());
		}
		m_logger.info("Process GUIrequest with property " + property.getValue() + "..." );
		// These two calls sit outside the try, so their exceptions propagate unwrapped instead of
		// becoming code 8002.
		DMSBackendImp be = context.getBackendAPI();
		DMSBackendSessionImp beSession = context.getBackendSession(session,query);
		try
		{
			String propValue = property.getValue();
			// A null value throws here and is reported through the generic catch as code 8002.
			if (propValue.equalsIgnoreCase("Authorization"))
			{
				return buildAuthorizationGUIProperty();
			}
			else if (propValue.equalsIgnoreCase("Browse"))
			{
				return buildBrowseGUIProperty(be, beSession);
			}
			else if (propValue.equalsIgnoreCase("Search"))
			{
				return buildSearchGUIProperty(be, beSession);
			}
			else if (propValue.equalsIgnoreCase("DMS"))
			{
				return getGUIDMS(be, beSession);
			}
			else
			{
				m_logger.info("Non-supported property "+propValue);
				return null;
			}
		}
		catch (AuthorizationException ae)
		{
			throw ae;
		}
		catch (Exception e)
		{
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property");
		}
	}
	
	// return DMSProperty of GUI/Authorization
	private DMSProperty buildAuthorizationGUIProperty() throws Exception
	{
		// The Edit entry is built with a null child array, so the authorization GUI holds a
		// single, empty Edit element.
		DMSProperty[] props = null;
		DMSProperty[] authGuiProps = new DMSProperty[1];
		authGuiProps[0] = new DMSProperty("Edit", props);
		return new DMSProperty("GUI", "Authorization", authGuiProps);
	}
	
	private DMSProperty buildBrowseGUIProperty(DMSBackendImp be, DMSBackendSessionImp beSession) throws Exception{
		DMSProperty browseGuiProp = null;
		if (beSession.getAttribute("browseGUI") == null)
		{
			browseGuiProp = be.getBrowseGui(beSession); 
			// setAttribute skips null values, so a null backend answer is not cached and the
			// backend is asked again on the next call.
			beSession.setAttribute("browseGUI", browseGuiProp);
		}else{
			browseGuiProp = (DMSProperty)beSession.getAttribute("browseGUI");
		}
		/*if the browseGuiProp is null use default browerGUI*/
		if (browseGuiProp == null)
		{
			browseGuiProp = buildDefaultBrowseGUI();
		}
		return browseGuiProp;
	}
	
	/**
	 * Default browse layout: a GUI/Browse node wrapping one Display node with entries for
	 * CSI_DocName and Version.
	 */
	private DMSProperty buildDefaultBrowseGUI() throws Exception{
		DMSProperty[] guiValue = new DMSProperty[2];
		guiValue[0] = new DMSProperty("CSI_DocName", "20");
		guiValue[1] = new DMSProperty("Version", "6");
		DMSProperty[] gui = new DMSProperty[1];
		gui[0] = new DMSProperty("Display", guiValue);
		return new DMSProperty("GUI", "Browse", gui);
	}
	
	private DMSProperty buildSearchGUIProperty(DMSBackendImp be, DMSBackendSessionImp beSession) throws Exception
	{
		
		// Slot 0 holds the search criteria and slot 1 the display layout; both become children of
		// the GUI/Search node.
		DMSProperty[] searchGuiProps = new DMSProperty[2];
		if (beSession.getAttribute("searchCriteria") == null)
		{
			searchGuiProps[0] = be.buildSearchCriteria(beSession);
			/*if the searchCriteria is null use default criteria*/
			if (searchGuiProps[0] == null)
			{
				// Here the default is substituted before caching, so, unlike the display layout
				// below, the fallback criteria are stored and reused.
				searchGuiProps[0] = buileDefaultSearchCriteria();
			}
			beSession.setAttribute("searchCriteria", searchGuiProps[0]);
		}else{
			searchGuiProps[0] = (DMSProperty)beSession.getAttribute("searchCriteria");
		}

		if (beSession.getAttribute("searchGUI") == null)
		{
			searchGuiProps[1] = be.getSearchGui(beSession);
			beSession.setAttribute("searchGUI", searchGuiProps[1]);
		}else{
			searchGuiProps[1] =  (DMSProperty)beSession.getAttribute("searchGUI");
		}
		/*if the searchGUIProp is null use default searchGUI*/
		if (searchGuiProps[1] == null)
		{
			// This fallback is not cached, because a null backend layout was skipped by
			// setAttribute above.
			searchGuiProps[1] = buileDefaultSearchGUI();
		}
		return new DMSProperty("GUI", "Search", searchGuiProps);
	}
	
	/**
	 * Has no default: a null backend result is returned as is, and since it cannot be cached the
	 * backend is queried again next time.
	 */
	private DMSProperty getGUIDMS(DMSBackendImp be, DMSBackendSessionImp beSession) throws Exception{
		DMSProperty dmsGUI = null;
		if (beSession.getAttribute("GUI")== null)
		{
			dmsGUI = be.getGUIDMS(beSession);
			beSession.setAttribute("GUI", dmsGUI);
		}else{
			dmsGUI = (DMSProperty)beSession.getAttribute("GUI");
		}
		return dmsGUI;
	}
	/**
	 * Gives the same Display node as the browse default, without the GUI wrapper, which
	 * buildSearchGUIProperty adds.
	 */
	private DMSProperty buileDefaultSearchGUI() throws Exception{
		DMSProperty[] guiValue = new DMSProperty[2];
		guiValue[0] = new DMSProperty("CSI_DocName", "20");
		guiValue[1] = new DMSProperty("Version", "6");
		return new DMSProperty("Display", guiValue);
	}
	/**
	 * Default criteria: one edit field for CSI_DocName labelled "Name", wrapped in an Edit node.
	 */
	private DMSProperty buileDefaultSearchCriteria() throws Exception{
		Property[] guiValue = new Property[1];
		guiValue[0] = new GUIElementEdit("CSI_DocName", "Name", null, false);
		return new DMSProperty("Edit", guiValue);
	}
}
