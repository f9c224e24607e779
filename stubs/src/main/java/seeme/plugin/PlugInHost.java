package seeme.plugin;

import java.io.File;

/**
 * Stand-in for the host program's view of one loaded plug-in (the host is not available).
 * The user folders lie under the system property seeme.userFolder, by default ~/.seeme/plugins.
 */
public class PlugInHost {

    private final String plugInId;

    public PlugInHost(String plugInId) {
        this.plugInId = plugInId;
    }

    /**
     * @return the plug-in's own folder, created when missing
     */
    public File getPlugInUserFolder() {
        File base = new File(System.getProperty("seeme.userFolder", System.getProperty("user.home") + "/.seeme/plugins"));
        File folder = new File(base, plugInId);
        folder.mkdirs();
        return folder;
    }
}
