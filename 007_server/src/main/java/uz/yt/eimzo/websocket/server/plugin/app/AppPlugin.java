/*
 * Exposes two websocket functions under the plugin name "app": one opens the tray menu, the other
 * reports the running JVM version. Both share one static lock taken with tryLock, so while either
 * call runs, any other call is refused at once with code -3000 rather than queued. Failures are
 * logged and returned to the session as a runtime-error response.
 */
package uz.yt.eimzo.websocket.server.plugin.app;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.eimzo.websocket.server.Application;

public class AppPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(AppPlugin.class.getName());

    /**
     * Static, so a single lock guards both functions across every AppPlugin instance.
     */
    private static final Lock lock = new ReentrantLock();


    public AppPlugin() {
        super("app", I18n.t("plugin.works.with.eimzo.settings"));
    }

    @Func(name = "show_menu", desc = "Отобразить окно с меню E-IMZO")
    public boolean showMenu(WSSession wss) {
        // tryLock never waits, so a call that overlaps a running one falls through to the -3000
        // reply.
        if (lock.tryLock()) {
            try {
                // The menu is shown only when TRAY_FRAME is null; otherwise nothing is shown, yet
                // success is still sent.
                if (null == Application.TRAY_FRAME) {
                    Application.showMyTrayMenu();
                }
                return wss.sendJson(new JsonSuccessfulResponse());
            } catch (Throwable t) {
                LOG.log(Level.WARNING, t.getMessage(), t);
                return wss.sendJson(new JsonRuntimeException(t.getMessage()));
            } finally {
                // Releasing in finally frees the lock even when sendJson throws.
                lock.unlock();
            }
        } else {
            return wss.sendJson(new JsonFailResponse(-3000, I18n.t("in.process")));
        }
    }

    @Func(name = "get_jvm_version", desc = "Информацио о версии JVM")
    public boolean getJVMInfo(WSSession wss) {
        if (lock.tryLock()) {
            try {
                // The JVM's own version string becomes the success payload.
                final String javaVersion = System.getProperty("java.version");
                return wss.sendJson(new JsonSuccessfulResponse(javaVersion));
            } catch (Throwable t) {
                LOG.log(Level.WARNING, t.getMessage(), t);
                return wss.sendJson(new JsonRuntimeException(t.getMessage()));
            } finally {
                lock.unlock();
            }
        } else {
            return wss.sendJson(new JsonFailResponse(-3000, I18n.t("in.process")));
        }
    }
}
