/*
 * Stand-in for the App Layout add-on's notification, which Maven Central does not serve.
 */
package com.github.appreciated.app.layout.notification.entitiy;

public class DefaultNotification implements Notification {

	private final String title;
	private final String description;
	private final boolean sticky;
	private boolean read;

	/**
	 * This stub drops the priority argument, unlike the add-on, whose notification keeps it.
	 */
	public DefaultNotification(String title, String description, Priority priority, boolean sticky) {
		this.title = title;
		this.description = description;
		this.sticky = sticky;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isSticky() {
		return sticky;
	}

	@Override
	public void setRead(boolean read) {
		this.read = read;
	}

}
