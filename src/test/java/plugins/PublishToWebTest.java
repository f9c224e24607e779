package plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seeme.plugin.SimplePlugInImpl;
import seeme.system.SeeMeContextFactory;

/**
 * PublishToWeb as the host stand-in loads it.
 */
class PublishToWebTest {

    static final ResourceBundle TEXTS = ResourceBundle.getBundle("tordalor.publishtoweb.PublishToWeb");

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("seeme.userFolder", Files.createTempDirectory("seeme").toString());
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @Test
    void hostLoadsThePlugInAndGetsBothPanels() throws Exception {
        SimplePlugInImpl plugIn = fx(() -> SeeMeContextFactory.getContext().getPlugInManager().load("plugins.PublishToWeb"));
        VBox save = fx(plugIn::getForSave);
        VBox export = fx(plugIn::getForExport);
        assertNotSame(save, export);
        assertEquals(save, fx(plugIn::getForSave));
        for (VBox panel : List.of(save, export)) {
            assertEquals(TEXTS.getString("ptw.login"), text(cell(panel, 1, 0, 5)));
            assertEquals(TEXTS.getString("ptw.uploadmodel"), text(cell(panel, 2, 0, 4)));
            assertTrue(panel.getChildren().get(2).isDisabled());
            assertTrue(panel.getChildren().get(3).isDisabled());
        }
    }

    /** The control at column, row of the panel's part: 1 login, 2 upload, 3 download, 4 status. */
    static Node cell(VBox panel, int part, int column, int row) {
        return ((GridPane) panel.getChildren().get(part)).getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row)
                .findFirst().orElseThrow();
    }

    static String text(Node labeled) {
        return ((Labeled) labeled).getText();
    }

    static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
