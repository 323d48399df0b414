package com.lorrovia.core.models;

/**
 * A feature a location supports, e.g. a network feature code from the inventory.
 */
public class Feature {

    private String name;
    private String type;
    private boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
