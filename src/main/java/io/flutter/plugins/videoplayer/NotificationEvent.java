/*
 * Carries one notification button action to EventBus subscribers as a number in eventType.
 */
package io.flutter.plugins.videoplayer;

public class NotificationEvent {
    int eventType = -1;

    public NotificationEvent(int eventType) {
        this.eventType = eventType;
    }
}
