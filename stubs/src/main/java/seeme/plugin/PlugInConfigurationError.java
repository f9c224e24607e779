package seeme.plugin;

/**
 * Stand-in for the host program's error (the host is not available): a plug-in is not known to the host.
 */
public class PlugInConfigurationError extends RuntimeException {

    public PlugInConfigurationError(String message) {
        super(message);
    }
}
