/*
 * Stand-in for the App Layout add-on's notification priority, which Maven Central does not serve.
 */
package com.github.appreciated.app.layout.notification.entitiy;

public enum Priority {
	LOW
}
