package seeme.plugin;

/**
 * Stand-in for the host program's exception (the host is not available): a plug-in failed to start or stop.
 */
public class PlugInException extends Exception {
}
