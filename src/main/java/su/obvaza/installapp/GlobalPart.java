package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.DefaultNotificationHolder;
import com.github.appreciated.app.layout.notification.entitiy.Notification;

import java.util.ArrayList;
import java.util.List;

public class GlobalPart {
	
	/**
	 * Must be set through setNotifications before addNotification or clearNotification runs, or
	 * those calls throw NullPointerException.
	 */
	private static DefaultNotificationHolder notifications;
	
	/**
	 * Holds only the sticky notifications. It is static, so every caller shares it.
	 */
	private static List<Notification> notifications2 = new ArrayList<>();
	
	private GlobalPart() {
	}
	
	public static void addNotification(final Notification notification) {
		notifications.addNotification(notification);
		if (notification.isSticky()) {
			notifications2.add(notification);
		}
	}
	
	public static void clearNotification() {
		notifications.clearNotifications();
		notifications2.clear();
	}
	
	/**
	 * Each call marks every stored notification unread again and returns the live list, not a
	 * copy.
	 */
	public static List<Notification> getNotifications2() {
		notifications2.stream().forEach(u -> u.setRead(false));
		return notifications2;
	}

	public static void setNotifications(DefaultNotificationHolder notifications) {
		GlobalPart.notifications = notifications;
	}

}
