package com.lorrovia.core.models;

/**
 * Marks the user as part of a speed experiment, with the base speed and where it came from.
 */
public class ExperimentProperties {

    private boolean experimentedUser;
    private double baseSpeed;
    private String baseSpeedSource;

    public boolean isExperimentedUser() {
        return experimentedUser;
    }

    public void setExperimentedUser(boolean experimentedUser) {
        this.experimentedUser = experimentedUser;
    }

    public double getBaseSpeed() {
        return baseSpeed;
    }

    public void setBaseSpeed(double baseSpeed) {
        this.baseSpeed = baseSpeed;
    }

    public String getBaseSpeedSource() {
        return baseSpeedSource;
    }

    public void setBaseSpeedSource(String baseSpeedSource) {
        this.baseSpeedSource = baseSpeedSource;
    }
}
