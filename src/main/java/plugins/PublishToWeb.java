/*
 * A plug-in whose metadata, Spring bean file and context type are declared through annotations,
 * while its lifecycle methods only log. getForSave and getForExport each build a VBox from a new
 * RibbonModelMenu on first call and cache it in its own field.
 */
package plugins;

import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;

import seeme.plugin.PlugInContext;
import seeme.plugin.PlugInDetail;
import seeme.plugin.PlugInException;
import seeme.plugin.SimplePlugInImpl;

import tordalor.publishtoweb.ctx.PublishToWebContext;
import tordalor.publishtoweb.gui.RibbonModelMenu;

@PlugInDetail(plugInId = "plugins.PublishToWeb",
        provider = "jdoe",
        resourceBundle = "tordalor.publishtoweb.PublishToWeb",
        imageBase = "/tordalor/publishtoweb/images",
        displayName = "PublishToWeb",
        description = "Ermöglicht das Hochladen auf den WebEditor-Server.",
        daemon = true)
@PlugInContext(
        beans = "META-INF/spring/plugins.PublishToWeb-context.xml",
        contextType = PublishToWebContext.class
)

public class PublishToWeb extends SimplePlugInImpl {

    private static final Logger LOGGER = Logger.getLogger(PublishToWeb.class);
    /**
     * Both fields stay null until their getter first runs; each then holds its own menu, never
     * shared between save and export.
     */
    VBox forSave;
    VBox forExport;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws PlugInException {
        LOGGER.info("Starting: PublishToWeb");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() throws PlugInException {
        LOGGER.info("Shutting down: PublishToWeb....");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VBox getForSave() {
        // On later calls the cached VBox is returned, so every caller gets the same node.
        if (forSave == null) {
            forSave = new RibbonModelMenu().init();
        }
        return forSave;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VBox getForExport() {
        // This builds a second RibbonModelMenu, separate from the save menu.
        if (forExport == null) {
            forExport = new RibbonModelMenu().init();
        }
        return forExport;
    }



}
