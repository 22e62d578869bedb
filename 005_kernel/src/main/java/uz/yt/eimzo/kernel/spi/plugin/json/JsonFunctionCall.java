/*
 * A parsed call holding plugin, name and arguments as in the example shape, plus pluginVersion and
 * version. Only plugin has a setter, so it alone can be rewritten after parsing.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * A call as the page sends it: {"plugin": ..., "name": ..., "arguments": [...]}.
 */
public class JsonFunctionCall {
    private String plugin;
    private String pluginVersion;
    private String name;
    private String[] arguments;
    private String version;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getName() {
        return name;
    }

    public String[] getArguments() {
        return arguments;
    }

    public String getVersion() {
        return version;
    }
}
