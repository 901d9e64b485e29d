/*
 * Answers the CSI_IsMultiContent property with the fixed value 1 for every request whose property
 * name matches, ignoring case. It contacts neither the backend nor the session, so it cannot raise
 * an authorization error. Its only failure is a mismatched property name, reported as code 1.
 */
package com.melsanor.vuelink.wsclient.propactions;

import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.core.Property;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.wsclient.context.DMSContextImp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPropCSI_IsMultiContent implements DMSGetPropAction<DMSContextImp>, DMSDefs {

	private static final Logger m_logger = LogManager.getLogger(GetPropCSI_IsMultiContent.class);
	@Override
	public DMSProperty execute(DMSContextImp context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException {
		
		// Check to see if we are asking for the MultiContent property.
		// This shouldn't happen, ever, but doesn't hurt to double check
		if (!"CSI_IsMultiContent".equalsIgnoreCase(property.getName())) {
			throw new VuelinkException(1,
					"Incorrect action (CSI_IsMultiContent) called for property name within query: " + property.getName());
		}
		
		// The value is the string 1, not a number or boolean, and no document ID is checked.
		return new DMSProperty("CSI_IsMultiContent", "1");
	}
}
