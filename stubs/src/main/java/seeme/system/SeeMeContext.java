package seeme.system;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TabPane;

import org.springframework.context.support.GenericXmlApplicationContext;

import seeme.io.export.IExporter;
import seeme.plugin.PlugInConfigurationError;
import seeme.plugin.PlugInContext;
import seeme.plugin.PlugInDetail;
import seeme.plugin.PlugInException;
import seeme.plugin.PlugInHost;
import seeme.plugin.SimplePlugInImpl;

/**
 * Stand-in for the host program's running context (the host is not available). Its model is
 * the plainest one: the text of one .som file.
 */
public class SeeMeContext {

    private final StringProperty model = new SimpleStringProperty("");
    private final PlugInManager plugInManager = new PlugInManager();
    private final Controller controller = new Controller();
    private final IOController ioController = new IOController();
    private final ExportManager exportManager = new ExportManager();
    private final InspectorPanel inspectorPanel = new InspectorPanel();

    public PlugInManager getPlugInManager() {
        return plugInManager;
    }

    public Controller getController() {
        return controller;
    }

    public IOController getIOController() {
        return ioController;
    }

    public ExportManager getExportManager() {
        return exportManager;
    }

    public InspectorPanel getInspectorPanel() {
        return inspectorPanel;
    }

    /** Loads plug-ins and keeps them with their contexts until shutdown. */
    public static class PlugInManager {

        private final Map<Class<?>, PlugInHost> hosts = new HashMap<>();
        private final List<SimplePlugInImpl> plugIns = new ArrayList<>();
        private final List<GenericXmlApplicationContext> contexts = new ArrayList<>();

        /**
         * Creates the plug-in of that class name and its context, then starts it.
         *
         * @return the started plug-in
         */
        public SimplePlugInImpl load(String className) throws ReflectiveOperationException, PlugInException {
            Class<?> type = Class.forName(className);
            PlugInDetail detail = type.getAnnotation(PlugInDetail.class);
            PlugInContext context = type.getAnnotation(PlugInContext.class);
            SimplePlugInImpl plugIn = (SimplePlugInImpl) type.getDeclaredConstructor().newInstance();
            GenericXmlApplicationContext beans = context.contextType().getDeclaredConstructor().newInstance();
            beans.setClassLoader(type.getClassLoader());
            beans.load(context.beans());
            beans.refresh();
            hosts.put(type, new PlugInHost(detail.plugInId()));
            plugIns.add(plugIn);
            contexts.add(beans);
            plugIn.init();
            return plugIn;
        }

        public PlugInHost getPlugInHost(Class<?> plugInType) {
            PlugInHost host = hosts.get(plugInType);
            if (host == null) {
                throw new PlugInConfigurationError("not loaded: " + plugInType.getName());
            }
            return host;
        }

        /** Stops every plug-in and closes its context. */
        public void shutdown() throws PlugInException {
            for (SimplePlugInImpl plugIn : plugIns) {
                plugIn.shutdown();
            }
            contexts.forEach(GenericXmlApplicationContext::close);
        }
    }

    /** Holds the current model. */
    public class Controller {

        /**
         * @return the current model: the text of a .som file
         */
        public StringProperty getModel() {
            return model;
        }
    }

    /** Opens model files. */
    public class IOController {

        /** Loads the .som file at path as the current model, without asking the user. */
        public void openUnattended(String path) throws IOException {
            model.set(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        }
    }

    /** Knows the exporters by id. */
    public static class ExportManager {

        private final Map<String, IExporter> exporters = new HashMap<>();

        ExportManager() {
            exporters.put("som", (model, out, options, progress) -> out.write(model.get().getBytes(StandardCharsets.UTF_8)));
        }

        public Map<String, IExporter> getExporters() {
            return exporters;
        }
    }

    /** The host's side panel, holding the plug-ins' pages as tabs. */
    public static class InspectorPanel extends TabPane {

        public void revalidate() {
            requestLayout();
        }
    }
}
