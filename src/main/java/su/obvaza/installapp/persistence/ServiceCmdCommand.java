/*
 * Words appended after the service name by executeForService when a deb service is started or
 * stopped.
 */
package su.obvaza.installapp.persistence;

public enum ServiceCmdCommand {

    START("start"),
    STOP("stop");

    private String command;

    ServiceCmdCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
