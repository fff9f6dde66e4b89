/*
 * Folder names under the user's home that hold compose files, common.log and sanity scripts.
 */
package su.obvaza.installapp.persistence;

public class ServiceConstants {

    public static final String FOLDER_NAME = "installapp";
    public static final String RESOURCE_SANITY_SCRIPT_FOLDER_NAME = "processactions";

    private ServiceConstants(){

    }

}
