/*
 * Contract for functions that JavaScript clients call by the name getName returns; PluginManager
 * injects the provider, notifier, session manager and context provider through the setters before
 * adding the plugin, and requests then go to process with a session and id.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import java.security.Provider;

import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.ws.WSSession;

public interface Plugin {
    /**
     * Returns javaScript symbolic link
     *
     * @return func link used in javaScript method
     */
    String getName();

    /**
     * Returns function description
     *
     * @return description
     */
    String getDescription();

    /**
     * PluginManager.addPlugin calls this setter and the other three setters in one pass, before
     * the plugin is added to its list.
     */
    void setProvider(Provider provider);

    void setNotifier(Notifier notifier);

    void setSessionManager(SessionManager sessionManager);

    void setContextProvider(ContextProvider contextProvider);

    boolean process(WSSession wsSession, String id) throws FunctionException;

    String getApiDoc();
}
