package seeme.plugin;

import javafx.scene.layout.VBox;

/**
 * Stand-in for the host program's plug-in base class (the host is not available).
 */
public abstract class SimplePlugInImpl {

    /**
     * Called by the host once the plug-in and its context are created.
     *
     * @throws PlugInException when the plug-in cannot start
     */
    public abstract void init() throws PlugInException;

    /**
     * Called by the host when it closes.
     *
     * @throws PlugInException when the plug-in cannot stop cleanly
     */
    public abstract void shutdown() throws PlugInException;

    /**
     * @return the plug-in's content of the host's Save page, or null for none
     */
    public VBox getForSave() {
        return null;
    }

    /**
     * @return the plug-in's content of the host's Export page, or null for none
     */
    public VBox getForExport() {
        return null;
    }
}
