package com.melsanor.jvue2d.drc.violations;

import java.util.Enumeration;

/**
 * A design rule violation. Two sets of names stand for the same four things; each violation
 * implements one set and the defaults give the other: toDescription and getMessage (the text of
 * the violation, brief or long as the context says), toCsvRow and getReportLine (a line of the
 * report), getSortOrder and getPriority, getKind and getCode.
 */
public interface Violation {

    /**
     * Returns the entities involved (Vue2DEntity).
     */
    public Enumeration getEntities(ViolationContext context);

    /**
     * Each pair of defaults calls the other, so an implementation must override at least one
     * method of every pair. Otherwise the call recurses until a StackOverflowError.
     */
    public default String toDescription(ViolationContext context) {
        return getMessage(context);
    }

    public default String getMessage(ViolationContext context) {
        return toDescription(context);
    }

    public default String toCsvRow(ViolationContext context) {
        return getReportLine(context);
    }

    public default String getReportLine(ViolationContext context) {
        return toCsvRow(context);
    }

    /**
     * Override getSortOrder or getPriority; leaving both falls into endless recursion.
     */
    public default int getSortOrder() {
        return getPriority();
    }

    public default int getPriority() {
        return getSortOrder();
    }

    /**
     * Override getKind or getCode; leaving both falls into endless recursion.
     */
    public default int getKind() {
        return getCode();
    }

    public default int getCode() {
        return getKind();
    }
}
