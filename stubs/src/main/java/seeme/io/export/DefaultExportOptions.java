package seeme.io.export;

/**
 * Stand-in for the host program's export options (the host is not available): the defaults, which
 * its plainest model needs no more of.
 */
public class DefaultExportOptions {
}
