package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.DefaultNotificationHolder;
import com.github.appreciated.app.layout.notification.entitiy.Notification;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;

import java.util.ArrayList;
import java.util.List;

public class GlobalPart {
	
	/**
	 * Session attribute with the sticky notifications of that session.
	 */
	private static final String STICKY_NOTIFICATIONS = "stickyNotifications";
	
	private GlobalPart() {
	}
	
	/**
	 * Runs with the current UI and session locked, as in UI.access. The UI's holder must be set
	 * through setNotifications before, or this throws NullPointerException.
	 */
	public static void addNotification(final Notification notification) {
		ComponentUtil.getData(UI.getCurrent(), DefaultNotificationHolder.class).addNotification(notification);
		if (notification.isSticky()) {
			stickyNotifications().add(notification);
		}
	}
	
	public static void clearNotification() {
		ComponentUtil.getData(UI.getCurrent(), DefaultNotificationHolder.class).clearNotifications();
		stickyNotifications().clear();
	}
	
	/**
	 * Each call marks every stored notification of the session unread again and returns the live
	 * list, not a copy.
	 */
	public static List<Notification> getStickyNotifications() {
		stickyNotifications().stream().forEach(u -> u.setRead(false));
		return stickyNotifications();
	}

	/**
	 * Each UI keeps its own holder.
	 */
	public static void setNotifications(DefaultNotificationHolder notifications) {
		ComponentUtil.setData(UI.getCurrent(), DefaultNotificationHolder.class, notifications);
	}

	/**
	 * Holds only the sticky notifications. Each session keeps its own list.
	 */
	@SuppressWarnings("unchecked")
	private static List<Notification> stickyNotifications() {
		VaadinSession session = VaadinSession.getCurrent();
		if (session.getAttribute(STICKY_NOTIFICATIONS) == null) {
			session.setAttribute(STICKY_NOTIFICATIONS, new ArrayList<Notification>());
		}
		return (List<Notification>) session.getAttribute(STICKY_NOTIFICATIONS);
	}

}
