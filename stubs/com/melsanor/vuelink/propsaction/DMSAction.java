// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.context.GenericContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;

/**
 * A plug-in's handler of one request action (Save, SetProperties, ...).
 */
public interface DMSAction<T extends GenericContext> {

	/**
	 * @return the result of the action, e.g. the DocID of a saved document, or null
	 */
	Object execute(T context, DMSSession session, DMSQuery query, DMSArgument[] args) throws VuelinkException;
}
