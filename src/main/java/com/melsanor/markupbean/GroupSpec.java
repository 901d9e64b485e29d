package com.melsanor.markupbean;

/**
 * the specs for a group markup; the grouped entities are its children
 */
public class GroupSpec extends MarkupEntitySpec {

    public GroupSpec(MarkupEntitySpec la) {
        // Holds only the common entity properties copied from la.
        super(la);
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupGroup";
    }
}
