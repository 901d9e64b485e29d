/*
 * Serves the CSI_Markups property for one document as a list whose first entry is a GUI
 * description and whose other entries are the document's markups. The GUI description has three
 * parts. Each part comes from the backend's getMarkupGui where present and from built-in defaults
 * otherwise, and some parts are also stored on the backend session.
 */
package com.melsanor.vuelink.wsclient.propactions;

import com.melsanor.vuelink.authentication.AuthorizationException;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.backend.DMSBackendImp;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;
import com.melsanor.vuelink.wsclient.defs.ISDKDocID;
import com.melsanor.vuelink.wsclient.session.DMSBackendSessionImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropCSI_Markups implements DMSGetPropAction<DMSContextImp>, DMSDefs {

	private static final String CSI_MARKUPS = "CSI_Markups";
	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_Markups.class);


	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property)
			throws VuelinkException {
		if (!CSI_MARKUPS.equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (" + CSI_MARKUPS + ") called for property name within query: "
							+ property.getName());
		}

		// Rejected early, so no backend session is resolved for a query without a document ID.
		if (query.getDocID() == null) {
			throw new VuelinkException(1, "Could not find doc ID in DMS request");
		}
		m_logger.info("Excuting Markups propaction ...");

		try {
			DMSBackendImp be = context.getBackendAPI();
			DMSBackendSessionImp beSession = context.getBackendSession(session, query);
			// The document ID is parsed inside the try block, so a parse failure ends up as the
			// generic failure below.
			return buildProperty(be, beSession, new ISDKDocID().String2DocID(query.getDocID()));
		} catch (AuthorizationException ae) {
			throw ae;
		} catch (Exception e) {
			m_logger.error("Exception:", e);
			throw new VuelinkException(8002, "Failed to Get Property");
		}
	}

	/**
	 * Builds and returns the property for call to GetProp.
	 * @throws Exception
	 */
	private DMSProperty buildProperty(DMSBackendImp be, DMSBackendSessionImp beSession, ISDKDocID docID) throws Exception {

		DMSProperty[] markups;

		// A null from the backend becomes an empty three-slot array, so all three parts fall back
		// to defaults.
		DMSProperty[] guiProps = be.getMarkupGui(beSession);
		if(guiProps == null){
			guiProps = new DMSProperty[3];
		}

		// Slot 0 holds the display options, slot 1 the display list and slot 2 the edit form; each
		// null slot gets its default.
		if(guiProps[0] == null){
			guiProps[0] = buildMarkupDefaultGuiDisplayOption();
		}
		beSession.setAttribute("MarkupDisplayOption", guiProps[0]);

		// The options and the edit form are saved on the session either way, but the display list
		// is saved only when the backend supplied it.
		if(guiProps[1] == null){
			guiProps[1] = buildMarkupDefaultGuiDisplay();
		} else {
			// Save into session
			beSession.setAttribute("MarkupDisplay", guiProps[1]);
		}

		if(guiProps[2] == null){
			guiProps[2] = buildMarkupDefaultGuiEdit();
		}
		beSession.setAttribute("MarkupEdit", guiProps[2]);

		markups = be.listMarkups(beSession, docID);
		// The GUI entry overwrites slot 0 of the backend's array, so the logged markup count is
		// the length minus one: a four-element array is reported as 3 markups.
		if (markups != null && markups.length != 0) {
			// the first slot holds the GUI description
			markups[0] = new DMSProperty("GUI", guiProps);

			m_logger.info("getMarkup returns " + (markups.length -1) + " makrup(s)");
			return new DMSProperty (CSI_MARKUPS, markups);
		}

		// With no markups, whether null or an empty array, the reply still carries the GUI entry
		// as a one-element list.
		markups = new DMSProperty[1];
		markups[0] = new DMSProperty("GUI", guiProps);

		return new DMSProperty (CSI_MARKUPS, markups);
	}

	/**
	 * Default display options: five permissions set to "true", and AllowNewLayers and
	 * AllowModifyLayers set to "false", all as string values.
	 */
	private DMSProperty buildMarkupDefaultGuiDisplayOption() {

		// <DisplayOptions>
		// <Property name="AllowDelete" value="true"/>
		// <Property name="ShowPreviousVersions" value="true"/>
		// <Property name="AllowNew" value="true"/>
		// <Property name="AllowImport" value="true"/>
		// <Property name="AllowExport" value="true"/>
		// <Property name="AllowNewLayers" value="false"/>
		// <Property name="AllowModifyLayers" value="false"/>
		// </DisplayOptions>

		DMSProperty[] dispOptArr = new DMSProperty[7];
		dispOptArr[0] = new DMSProperty("AllowDelete", "true");
		dispOptArr[1] = new DMSProperty("ShowPreviousVersions", "true");
		dispOptArr[2] = new DMSProperty("AllowNew", "true");
		dispOptArr[3] = new DMSProperty("AllowImport", "true");
		dispOptArr[4] = new DMSProperty("AllowExport", "true");
		dispOptArr[5] = new DMSProperty("AllowNewLayers", "false");
		dispOptArr[6] = new DMSProperty("AllowModifyLayers", "false");

		return new DMSProperty("DisplayOptions", dispOptArr);
	}

	/**
	 * Default display list naming CSI_DocName, CSI_MarkupType and CSI_Version, each paired with a
	 * number held as a string.
	 */
	private DMSProperty buildMarkupDefaultGuiDisplay() {

		DMSProperty[] DispArr = new DMSProperty[3];
		DispArr[0] = new DMSProperty("CSI_DocName", "20");
		DispArr[1] = new DMSProperty("CSI_MarkupType", "15");
		DispArr[2] = new DMSProperty("CSI_Version", "10");

		return new DMSProperty("Display", DispArr);
	}

	/**
	 * Default edit form: a free-text name field and a markup-type combo offering normal, master
	 * and consolidated, defaulting to normal; neither field is required.
	 */
	private DMSProperty buildMarkupDefaultGuiEdit() {

		// <Property name="Edit">
		// <GUIElement name="CSI_DocName" type="edit" caption="Name" required="false" defaultValue="" />
		// <GUIElement name="CSI_MarkupType" type="combo" caption="Markup Type" defaultValue="normal" required="false">
		// <GUIValue value="normal" />
		// <GUIValue value="master" />
		// <GUIValue value="consolidated" />
		// </GUIElement>
		// </Property>

		Property[] editArr = new Property[2];
		editArr[0] = new GUIElementEdit ( "CSI_DocName","Name", "", false);
		String[] comboVals = new String[3];
		comboVals[0] = "normal";
		comboVals[1] = "master";
		comboVals[2] = "consolidated";
		editArr[1] = new GUIElementCombo("CSI_MarkupType","Markup Type","normal",comboVals,false);

		return new DMSProperty("Edit", editArr);
	}

}
