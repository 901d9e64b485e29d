package com.melsanor.vuelink.xml;

/**
 * The tag and attribute names of the CSIDATA documents exchanged with Vue (the same vocabulary as
 * the server's dms.DMSCodes).
 */
public interface DMSXmlDocumentDefs {

	String TAG_CSIDATA = "CSIDATA";
	String TAG_REQUEST = "Request";
	String TAG_RESPONSE = "Response";
	String TAG_PROPERTY = "Property";
	String TAG_VALUE = "Value";
	/**
	 * Unlike the other tags, this one is upper case. Tags are compared case-sensitively, so the
	 * spelling must stay as it is.
	 */
	String TAG_ERROR = "ERROR";

	String TAG_GUI_STATIC = "STATIC";
	String TAG_GUI_EDIT = "EDIT";
	String TAG_GUI_COMBO = "COMBO";
	String TAG_GUI_LIST = "LIST";

	String ATTR_NAME = "name";
	String ATTR_VALUE = "value";
	String ATTR_CODE = "code";
	String ATTR_MESSAGE = "message";
	String ATTR_CRITICAL = "critical";

	/**
	 * These are the attributes of the STATIC, EDIT, COMBO and LIST elements. DMSXmlErrors uses
	 * them for the login prompt.
	 */
	String ATTR_GUI_ID = "id";
	String ATTR_GUI_DEFAULT = "default";
	String ATTR_GUI_HIDDEN = "hidden";
	String ATTR_GUI_PK = "PK";

	/** The actions of a Request, each the tag of an element inside it. */
	String[] ACTIONS = { "Open", "Download", "GetProperties", "SetProperties", "Save", "Delete" };
}
