// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.propsaction;

import com.melsanor.core.Property;
import com.melsanor.vuelink.context.GenericContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;

/**
 * A plug-in's handler of the GetProperties request for one property name.
 */
public interface DMSGetPropAction<T extends GenericContext> {

	/**
	 * @param property the property asked for
	 * @return the property answered, or null when there is none
	 */
	DMSProperty execute(T context, DMSSession session, DMSQuery query, DMSArgument[] args, Property property) throws VuelinkException;
}
