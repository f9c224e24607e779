package seeme.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host program's plug-in annotation (the host is not available):
 * describes a plug-in to the host.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlugInDetail {

    String plugInId();

    String provider();

    /** Base name of the plug-in's resource bundle, read by SeeMeResourceGrabber. */
    String resourceBundle();

    String imageBase();

    String displayName();

    String description();

    boolean daemon();
}
