package seeme.commons.ui;

import java.util.Locale;
import java.util.ResourceBundle;

import seeme.plugin.PlugInDetail;

/**
 * Stand-in for the host program's text lookup (the host is not available).
 */
public final class SeeMeResourceGrabber {

    private SeeMeResourceGrabber() {
    }

    /**
     * @return the text for key from the bundle that the plug-in class's PlugInDetail names
     */
    public static String getText(Class<?> plugIn, String key) {
        String bundle = plugIn.getAnnotation(PlugInDetail.class).resourceBundle();
        return ResourceBundle.getBundle(bundle, Locale.getDefault(), plugIn.getClassLoader()).getString(key);
    }
}
