/*
 * Runs the PublishToWeb plug-in the way the host's plug-in manager loads it, drives its Save panel
 * through its JavaFX controls, and checks the results in the panel's texts and by plain HTTP calls
 * to an in-memory WebEditorServer. start() runs once and prepares state that every test shares: a
 * temporary user folder, the FX toolkit, the server on a free port and three registered users.
 * Each test builds a fresh panel with panel() or loggedIn() and acts through login, upload and
 * selectModel, which find controls by grid position with cell(). All control work goes to the FX
 * thread through fx() or onFx(), which block the test thread until that work is done; held() and
 * get() read back what the server stores. The server and the host context live for the whole run,
 * so each test uploads under its own model titles.
 */
package plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seeme.io.export.IExporter;
import seeme.plugin.SimplePlugInImpl;
import seeme.system.SeeMeContextFactory;

import webeditor.WebEditorServer;

/**
 * PublishToWeb as the host stand-in loads it, against the web server stand-in.
 */
class PublishToWebTest {

    /**
     * Expected texts come from this bundle under the default locale, the same locale
     * SeeMeResourceGrabber reads the plug-in's texts with, so the asserts do not depend on the
     * wording.
     */
    static final ResourceBundle TEXTS = ResourceBundle.getBundle("tordalor.publishtoweb.PublishToWeb");
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Static because start() fills them once and the server's users and models stay for all tests.
     */
    static File userFolder;
    static WebEditorServer server;

    @BeforeAll
    static void start() throws Exception {
        userFolder = Files.createTempDirectory("seeme").toFile();
        // Set before any plug-in loads: PlugInHost reads this property on every call, so the
        // plug-in's own folder, where downloads are saved, lands under this temporary folder.
        System.setProperty("seeme.userFolder", userFolder.getPath());
        Platform.startup(() -> { });
        // Without this the toolkit would exit once the last window closes, and later runLater
        // tasks would never run, so fx() would only time out.
        Platform.setImplicitExit(false);
        // Port 0 lets the system pick a free port; url() then builds its address from
        // getListeningPort().
        server = new WebEditorServer(0, "/seeme_web");
        server.start(5000, true);
        // anna and bob share the group team, which the server numbers 1 as its first group; carl
        // has none, and his password holds a space and an ampersand (form-encoded here as + and
        // %26) so a later login shows the panel sends it intact. The registration pages that come
        // back are not checked.
        for (String form : List.of("user=anna&pw=geheim&group=team", "user=bob&pw=b&group=team", "user=carl&pw=mein+%26+dein")) {
            HTTP.send(HttpRequest.newBuilder(URI.create(server.url() + "/register"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    @Test
    void hostLoadsThePlugInAndGetsBothPanels() throws Exception {
        SimplePlugInImpl plugIn = fx(() -> SeeMeContextFactory.getContext().getPlugInManager().load("plugins.PublishToWeb"));
        VBox save = fx(plugIn::getForSave);
        VBox export = fx(plugIn::getForExport);
        // Save and Export get separate panels, while repeated getForSave calls return the same
        // one.
        assertNotSame(save, export);
        assertSame(save, fx(plugIn::getForSave));
        for (VBox panel : List.of(save, export)) {
            assertEquals(TEXTS.getString("ptw.login"), text(cell(panel, 1, 0, 5)));
            assertEquals(TEXTS.getString("ptw.uploadmodel"), text(cell(panel, 2, 0, 4)));
            // Children 2 and 3 are the upload and download parts, which stay disabled until a
            // login succeeds.
            assertTrue(panel.getChildren().get(2).isDisabled());
            assertTrue(panel.getChildren().get(3).isDisabled());
        }
    }

    @Test
    void loginChecksTheFieldsAndFollowsTheServersRedirect() throws Exception {
        VBox panel = panel();
        login(panel, server.url(), "anna", " ");
        // A password of only a space counts as missing, so the panel reports a text error without
        // a successful login.
        assertEquals(TEXTS.getString("ptw.texterror"), text(cell(panel, 1, 2, 5)));
        login(panel, server.url(), "anna", "falsch");
        assertEquals(TEXTS.getString("ptw.dataerror"), text(cell(panel, 1, 2, 5)));
        String hostAndPort = "127.0.0.1:" + server.getListeningPort();
        login(panel, hostAndPort, "anna", "geheim");
        assertEquals(TEXTS.getString("ptw.loggedin"), text(cell(panel, 1, 2, 5)));
        assertEquals("http://" + hostAndPort, ((TextField) cell(panel, 1, 1, 2)).getText());
        assertFalse(panel.getChildren().get(2).isDisabled());
        // Group entries show name then id, so anna's group appears as team 1.
        assertTrue(((ComboBox<?>) cell(panel, 2, 1, 3)).getItems().contains("team 1"));
        VBox other = panel();
        // A failed login leaves the server field exactly as typed.
        login(other, "https://127.0.0.1:1/seeme_web", "carl", "mein & dein");
        assertEquals("https://127.0.0.1:1/seeme_web", ((TextField) cell(other, 1, 1, 2)).getText());
        login(other, server.url(), "carl", "mein & dein");
        assertEquals(TEXTS.getString("ptw.loggedin"), text(cell(other, 1, 2, 5)));
    }

    @Test
    void logoutEmptiesTheFieldsAndDisablesThePanel() throws Exception {
        VBox panel = loggedIn();
        // Once logged in, the login button at column 0, row 5 logs out.
        onFx(() -> ((Button) cell(panel, 1, 0, 5)).fire());
        assertEquals(TEXTS.getString("ptw.loggedout"), text(cell(panel, 4, 0, 2)));
        assertEquals("", ((TextField) cell(panel, 1, 1, 3)).getText());
        assertTrue(panel.getChildren().get(2).isDisabled());
        assertTrue(panel.getChildren().get(3).isDisabled());
    }

    @Test
    void uploadSendsTheModelWithItsGroupAndAsksBeforeOverwriting() throws Exception {
        VBox panel = loggedIn();
        // With title ab and no group chosen, the panel reports a title error.
        upload(panel, "ab", "erstes Modell");
        assertEquals(TEXTS.getString("ptw.titleerror"), text(cell(panel, 4, 0, 2)));
        onFx(() -> ((ComboBox<?>) cell(panel, 2, 1, 3)).getSelectionModel().select(1));
        upload(panel, "Plan A", "erstes Modell");
        assertEquals(TEXTS.getString("ptw.uploaded"), text(cell(panel, 4, 0, 2)));
        // The upload opens an information dialog whose content grid holds, as its second child, a
        // label whose graphic is an image 400 pixels wide.
        assertTrue(fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).anyMatch(root ->
                root instanceof DialogPane info && ((ImageView) ((Label) ((GridPane) info.getContent())
                        .getChildren().get(1)).getGraphic()).getImage().getWidth() == 400)));
        // Entries of the model list begin with the title and a space.
        assertTrue(((ComboBox<?>) cell(panel, 3, 1, 2)).getItems().stream().anyMatch(m -> m.toString().startsWith("Plan A ")));
        // bob owns nothing but shares group team with anna, so his list shows the model only if
        // the upload carried the chosen group.
        assertTrue(get("/mainUser?userAction=getModelsForUser&user=bob&pw=b").contains("Plan A"));
        // the lists are loaded again after an upload, which leaves no group chosen
        onFx(() -> ((ComboBox<?>) cell(panel, 2, 1, 3)).getSelectionModel().select(1));
        // The server reports that anna already owns Plan A, so the panel asks first; answering no
        // leaves the stored text as it was.
        upload(panel, "Plan A", "zweites Modell", ButtonType.NO);
        assertEquals(TEXTS.getString("ptw.canceled"), text(cell(panel, 4, 0, 2)));
        assertEquals("erstes Modell", held("Plan A"));
        // Answering yes stores the new text under the same model, since the server reuses the one
        // anna owns with that title.
        upload(panel, "Plan A", "zweites Modell", ButtonType.YES);
        assertEquals("zweites Modell", held("Plan A"));
        Map<String, IExporter> exporters = SeeMeContextFactory.getContext().getExportManager().getExporters();
        // getExporters returns the host's live map, so removing som takes the model exporter away
        // from the panel; it is put back before the assert so a failure cannot leave later tests
        // without it.
        IExporter som = exporters.remove("som");
        upload(panel, "Ohne Export", "drittes Modell");
        exporters.put("som", som);
        assertEquals(TEXTS.getString("ptw.fileerror"), text(cell(panel, 4, 0, 2)));
        assertNull(held("Ohne Export"));
    }

    @Test
    void downloadOpensTheModelAndSavesItUnderItsTitleInsideTheUserFolder() throws Exception {
        VBox panel = loggedIn();
        upload(panel, "Zum Laden", "geladenes Modell");
        selectModel(panel, "Zum Laden");
        // The title holds a path step, to check where the download writes its file.
        upload(panel, "../Ausbruch", "anderes Modell");
        // The plug-in's own folder under the user folder, named after the plug-in.
        File folder = new File(userFolder, "plugins.PublishToWeb");
        // the lists are loaded again after an upload, which leaves no model chosen
        onFx(() -> ((Button) cell(panel, 3, 0, 3)).fire());
        assertEquals(TEXTS.getString("ptw.nomodel"), text(cell(panel, 4, 0, 2)));
        onFx(() -> ((Button) cell(panel, 3, 2, 3)).fire()); // nor does view fail
        for (String title : List.of("Zum Laden", "../Ausbruch")) {
            selectModel(panel, title);
            onFx(() -> {
                // Clearing the model first means the model that follows can only have come from
                // the download.
                SeeMeContextFactory.getContext().getController().getModel().set("");
                ((Button) cell(panel, 3, 0, 3)).fire();
            });
            assertEquals(TEXTS.getString("ptw.downloaded"), text(cell(panel, 4, 0, 2)));
        }
        // The models downloaded last replaces the host model each time.
        assertEquals("anderes Modell", SeeMeContextFactory.getContext().getController().getModel().get());
        assertEquals("geladenes Modell", Files.readString(new File(folder, "Zum Laden.som").toPath()));
        // Saving ../Ausbruch must not write into the parent of the plug-in's folder.
        assertFalse(new File(userFolder, "Ausbruch.som").exists());
    }

    @Test
    void replaceSendsTheCurrentModelInPlaceOfTheSelectedOne() throws Exception {
        VBox panel = loggedIn();
        upload(panel, "Zum Ersetzen", "altes Modell");
        selectModel(panel, "Zum Ersetzen");
        onFx(() -> ((ComboBox<?>) cell(panel, 2, 1, 3)).getSelectionModel().select(1));
        upload(panel, "Noch ein Modell", "anderes Modell"); // leaves neither model nor group chosen
        // Replace at column 1, row 3 needs a chosen model, like download.
        onFx(() -> ((Button) cell(panel, 3, 1, 3)).fire());
        assertEquals(TEXTS.getString("ptw.nomodel"), text(cell(panel, 4, 0, 2)));
        selectModel(panel, "Zum Ersetzen");
        onFx(() -> {
            SeeMeContextFactory.getContext().getController().getModel().set("neues Modell");
            ((Button) cell(panel, 3, 1, 3)).fire();
        });
        assertEquals(TEXTS.getString("ptw.replaced"), text(cell(panel, 4, 0, 2)));
        assertEquals("neues Modell", held("Zum Ersetzen"));
    }

    /** The Save page of a newly loaded PublishToWeb, shown in a window as the host shows it. */
    static VBox panel() throws Exception {
        return fx(() -> {
            // load creates a new plug-in instance with its own Spring context on each call; the
            // window stays open afterwards.
            VBox panel = SeeMeContextFactory.getContext().getPlugInManager().load("plugins.PublishToWeb").getForSave();
            Stage window = new Stage();
            window.setScene(new Scene(panel));
            window.show();
            return panel;
        });
    }

    static VBox loggedIn() throws Exception {
        VBox panel = panel();
        login(panel, server.url(), "anna", "geheim");
        return panel;
    }

    static void login(VBox panel, String srv, String user, String pw) throws Exception {
        // Server, user and password sit in column 1, rows 2 to 4; the asserts that follow read the
        // status straight away, so they count on the button's work being done when fire returns.
        onFx(() -> {
            ((TextField) cell(panel, 1, 1, 2)).setText(srv);
            ((TextField) cell(panel, 1, 1, 3)).setText(user);
            ((TextField) cell(panel, 1, 1, 4)).setText(pw);
            ((Button) cell(panel, 1, 0, 5)).fire();
        });
    }

    static void upload(VBox panel, String title, String model) throws Exception {
        upload(panel, title, model, null);
    }

    /** Fires upload with that title, the host's model holding that text; answers its question, if any. */
    static void upload(VBox panel, String title, String model, ButtonType answer) throws Exception {
        onFx(() -> {
            if (answer != null) { // runs while the question waits for its answer
                // Queued before the button fires, this runs inside the nested event loop that the
                // question's showAndWait starts. lookupButton gives null for dialogs without that
                // button, such as information dialogs left open by earlier uploads, so those are
                // skipped.
                Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                        .filter(root -> root instanceof DialogPane).map(root -> (Button) ((DialogPane) root).lookupButton(answer))
                        .filter(Objects::nonNull).findFirst().orElseThrow().fire());
            }
            // The som exporter writes this text as UTF-8, so it is what the server stores for the
            // upload.
            SeeMeContextFactory.getContext().getController().getModel().set(model);
            ((TextField) cell(panel, 2, 1, 2)).setText(title);
            ((Button) cell(panel, 2, 0, 4)).fire();
        });
    }

    static void selectModel(VBox panel, String title) throws Exception {
        onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> models = (ComboBox<String>) cell(panel, 3, 1, 2);
            // The space after the title keeps a title from matching a longer one that starts with
            // it; orElseThrow fails the FX task when the model is not listed.
            models.getSelectionModel().select(models.getItems().stream().filter(m -> m.startsWith(title + " ")).findFirst().orElseThrow());
        });
    }

    /** The text the server holds for anna's model of that title. */
    static String held(String title) throws Exception {
        // Lists every model anna may access and downloads the first with that title by its hash;
        // null when none has it, as after a failed upload.
        for (Object entry : (JSONArray) new JSONParser().parse(get("/mainUser?userAction=getModelsForUser&user=anna&pw=geheim"))) {
            JSONObject model = (JSONObject) entry;
            if (title.equals(model.get("modelTitle"))) {
                return get("/mainModel?modelAction=download&user=anna&pw=geheim&modelHash=" + model.get("modelHash"));
            }
        }
        return null;
    }

    /**
     * Only the body counts; status headers such as SUCCESS are ignored.
     */
    static String get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(server.url() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The control at column, row of the panel's part: 1 login, 2 upload, 3 download, 4 status. */
    static Node cell(VBox panel, int part, int column, int row) {
        // Every child of the part needs both grid indices: getColumnIndex gives null for a child
        // without one, and comparing that with an int throws.
        return ((GridPane) panel.getChildren().get(part)).getChildren().stream()
                .filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row)
                .findFirst().orElseThrow();
    }

    static String text(Node labeled) {
        return ((Labeled) labeled).getText();
    }

    static void onFx(Runnable work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    static <T> T fx(Callable<T> work) throws Exception {
        // get rethrows what work threw, wrapped in an ExecutionException, and gives up after 30
        // seconds, so a blocked FX thread or an unanswered dialog fails the test instead of
        // hanging it; calling this from the FX thread itself would wait the full time.
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
