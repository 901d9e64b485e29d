package com.melsanor.vueframe.markup.userview;

/**
 * A user defined view stored with a markup: its name, the page it belongs to and the ID of its view
 * state in the markup's view state table.
 */
public class UserViewRecord {
    private String name;
    private int page;
    private int stateId;

    /**
     * The values are set only here and there are no setters. The state ID is not checked against
     * the table.
     */
    public UserViewRecord(String name, int page, int stateId) {
        this.name = name;
        this.page = page;
        this.stateId = stateId;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }

    public int getStateId() {
        return stateId;
    }
}
