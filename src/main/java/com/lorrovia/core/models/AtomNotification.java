package com.lorrovia.core.models;

/**
 * The status notification the SDK shows while connected: its id, small icon, color and title.
 */
public class AtomNotification {

    private final int notificationId;
    private final int notificationIcon;
    private final int themeColor;
    private final String notificationConnectedMessage;

    public AtomNotification(int notificationId, int notificationIcon, int themeColor, String notificationConnectedMessage) {
        this.notificationId = notificationId;
        this.notificationIcon = notificationIcon;
        this.themeColor = themeColor;
        this.notificationConnectedMessage = notificationConnectedMessage;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public String getNotificationConnectedMessage() {
        return notificationConnectedMessage;
    }
}
