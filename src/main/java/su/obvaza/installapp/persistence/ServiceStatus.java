/*
 * Status values that ServiceAction.getStatus returns for a component or a host.
 */
package su.obvaza.installapp.persistence;

public enum ServiceStatus {
    STARTED, STOPED, UNKNOWN
    , NOT_INSTALLED
}
