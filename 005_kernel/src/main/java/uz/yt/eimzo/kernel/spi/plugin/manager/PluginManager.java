package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.security.Provider;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.reflections.Reflections;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Manages plugins, add new plugins by calling method {{@link PluginManager#addPlugin(Plugin)}}
 */
public class PluginManager {
    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());
    /**
     * All plugins found in plugin package are stored here and avialable for client calls using JavaScript from front end
     * These plugins must be called using JavaScript id of plugin
     */
    public List<Plugin> plugins;
    private final Provider provider;
    private final SessionManager sessionManager;
    private final Notifier notifier;
    private final PluginHandler handler;
    private final ContextProvider contextProvider;

    /**
     * Constructs plugin manager and finds all plugins and activates them
     *
     * @param provider provider passed to plugins
     */
    public PluginManager(Provider provider, SessionManager sessionManager, Notifier notifier, PluginHandler handler, ContextProvider contextProvider) {
        this.provider = provider;
        this.sessionManager = sessionManager;
        this.notifier = notifier;
        this.handler = handler;
        this.contextProvider = contextProvider;
        plugins = new LinkedList<>();
        // Only subtypes of AbstractPlugin in package uz.yt.eimzo.kernel.plugin are found; other
        // Plugin implementations must be registered through addPlugin.
        Reflections reflections = new Reflections("uz.yt.eimzo.kernel.plugin");
        Set<Class<? extends AbstractPlugin>> subTypes = reflections.getSubTypesOf(AbstractPlugin.class);
        for (Class<? extends AbstractPlugin> pluginClass : subTypes) {
            try {
                Plugin plugin;
                // With a handler, it creates each instance; a null result skips that class without
                // error.
                if (handler != null) {
                    plugin = handler.createInstance(pluginClass);
                }else
                    plugin = pluginClass.newInstance();
                if (plugin == null)
                    continue;
                addPlugin(plugin);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, pluginClass.getSimpleName(), t);
            }
        }
    }

    /**
     * Adds plugin plugins list
     *
     * @param plugin Plugin to add, null is ignored
     */
    public final void addPlugin(Plugin plugin) {
        // addPlugin is final because the constructor calls it, so a subclass cannot override it
        // and run before its own fields are set.
        if (plugin == null)
            return;
        plugin.setProvider(provider);
        plugin.setSessionManager(sessionManager);
        plugin.setNotifier(notifier);
        plugin.setContextProvider(contextProvider);
        plugins.add(plugin);
    }

    /**
     * Returns all plugins created in this manager
     *
     * @return list of plugins
     */
    public List<Plugin> getPlugins() {
        // Returns the live list, not a copy. The order follows the scanned set, which does not
        // guarantee any order.
        return plugins;
    }
}
