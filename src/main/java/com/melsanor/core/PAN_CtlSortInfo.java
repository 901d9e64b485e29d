package com.melsanor.core;

/**
 * Description :
 * <code>PAN_CtlSortInfo</code> class is an object describing the entity
 * handles array sorting criteria.
 */
public class PAN_CtlSortInfo
{
}
