package seeme.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Stand-in for the host program's plug-in annotation (the host is not available):
 * the Spring context the host creates for a plug-in and the beans file it loads into it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlugInContext {

    String beans();

    Class<? extends GenericXmlApplicationContext> contextType();
}
