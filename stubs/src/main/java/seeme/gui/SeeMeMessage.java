package seeme.gui;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Stand-in for the host program's message dialogs (the host is not available).
 */
public final class SeeMeMessage {

    private SeeMeMessage() {
    }

    /**
     * Asks yes or no in a dialog.
     *
     * @return true when the user answers yes
     */
    public static boolean getContinueConfirm(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }
}
