package seeme.system;

/**
 * Stand-in for the host program's entry to its running context (the host is not available).
 */
public final class SeeMeContextFactory {

    private static final SeeMeContext CONTEXT = new SeeMeContext();

    private SeeMeContextFactory() {
    }

    public static SeeMeContext getContext() {
        return CONTEXT;
    }
}
