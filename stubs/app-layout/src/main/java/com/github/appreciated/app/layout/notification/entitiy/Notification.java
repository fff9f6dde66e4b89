/*
 * Stand-in for the App Layout add-on's notification type, which Maven Central does not serve.
 */
package com.github.appreciated.app.layout.notification.entitiy;

public interface Notification {

	String getTitle();

	String getDescription();

	boolean isSticky();

	void setRead(boolean read);

}
