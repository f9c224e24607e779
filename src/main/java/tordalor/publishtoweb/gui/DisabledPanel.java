package tordalor.publishtoweb.gui;

import javafx.scene.layout.Pane;

/**
 * A panel shown in place of a disabled part of {@link RibbonModelMenu}.
 */
public class DisabledPanel extends Pane {
}
