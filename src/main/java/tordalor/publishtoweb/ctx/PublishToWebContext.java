package tordalor.publishtoweb.ctx;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The plug-in's Spring context: the host creates it and loads the beans file that
 * {@link seeme.plugin.PlugInContext} names into it.
 */
public class PublishToWebContext extends GenericXmlApplicationContext {
}
