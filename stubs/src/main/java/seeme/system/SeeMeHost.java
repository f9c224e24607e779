package seeme.system;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.BasicConfigurator;

import seeme.plugin.SimplePlugInImpl;

/**
 * Stand-in for the host program (the host is not available): loads the plug-ins whose class names
 * are its arguments and shows their Save and Export pages beside the model, an editable text.
 */
public class SeeMeHost extends Application {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        SeeMeContext context = SeeMeContextFactory.getContext();
        SeeMeContext.InspectorPanel inspector = context.getInspectorPanel();
        for (String className : getParameters().getRaw()) {
            SimplePlugInImpl plugIn = context.getPlugInManager().load(className);
            if (plugIn.getForSave() != null) {
                inspector.getTabs().add(new Tab("Save", plugIn.getForSave()));
            }
            if (plugIn.getForExport() != null) {
                inspector.getTabs().add(new Tab("Export", plugIn.getForExport()));
            }
        }
        TextArea modelText = new TextArea();
        modelText.textProperty().bindBidirectional(context.getController().getModel());
        BorderPane window = new BorderPane(modelText);
        window.setRight(inspector);
        stage.setTitle("Host program (stand-in)");
        stage.setScene(new Scene(window, 1000, 650));
        stage.show();
    }

    @Override
    public void stop() throws Exception {
        SeeMeContextFactory.getContext().getPlugInManager().shutdown();
    }
}
