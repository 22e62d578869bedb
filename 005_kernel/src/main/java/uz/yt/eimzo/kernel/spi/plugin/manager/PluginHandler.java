package uz.yt.eimzo.kernel.spi.plugin.manager;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Makes the plugin instances; null skips a plugin.
 */
public interface PluginHandler {
    Plugin createInstance(Class<? extends AbstractPlugin> pluginClass) throws Exception;
}
