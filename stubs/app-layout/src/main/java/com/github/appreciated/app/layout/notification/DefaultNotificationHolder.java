/*
 * Stand-in for the App Layout add-on's notification holder, which Maven Central does not serve:
 * it keeps the notifications added and shows each one to the user as a Vaadin notification in
 * the current UI.
 */
package com.github.appreciated.app.layout.notification;

import com.github.appreciated.app.layout.notification.entitiy.Notification;

import java.util.ArrayList;
import java.util.List;

public class DefaultNotificationHolder {

	private static final int DURATION = 5000;

	private final List<Notification> notifications = new ArrayList<>();

	public void addNotification(Notification notification) {
		notifications.add(notification);
		com.vaadin.flow.component.notification.Notification.show(
				notification.getTitle() + ": " + notification.getDescription(), DURATION,
				com.vaadin.flow.component.notification.Notification.Position.BOTTOM_END);
	}

	public void clearNotifications() {
		notifications.clear();
	}

}
