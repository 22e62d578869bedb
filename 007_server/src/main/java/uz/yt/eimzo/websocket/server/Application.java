/*
 * Entry point of the local WebSocket service. It registers the crypto provider, builds the plugin
 * manager once, starts a Tyrus server on the loopback address serving ServiceProviderEndpoint, and
 * shows a menu in the system tray or, failing that, in a small window. Static fields hold state
 * shared with the rest of the program: the provider, the plugin manager, the tray frame and the
 * notifier that plugins use to show messages. main starts the server before the menu, checks for
 * updates on a daemon thread and then blocks forever.
 */
package uz.yt.eimzo.websocket.server;

import java.awt.AWTException;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.glassfish.tyrus.server.Server;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.websocket.server.endpoint.ServiceProviderEndpoint;
import uz.yt.eimzo.websocket.server.gui.ToolFrame;
import uz.yt.eimzo.websocket.server.menu.AWTItems;
import uz.yt.eimzo.websocket.server.menu.ActionItem;
import uz.yt.eimzo.websocket.server.menu.Item;
import uz.yt.eimzo.websocket.server.menu.Separator;
import uz.yt.eimzo.websocket.server.menu.SwingItems;
import uz.yt.eimzo.websocket.server.menu.ext.CKCBaikTokenCheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCCheckPINCodeItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCIDCardCheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCInfoItem;
import uz.yt.eimzo.websocket.server.menu.ext.SearchPFXInFolder;
import uz.yt.eimzo.websocket.server.plugin.app.AppPlugin;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * The local WebSocket server: ws://127.0.0.1:&lt;eimzo.port&gt;/cryptapi, and its menu.
 */
public class Application {
    private static final Logger LOG = Logger.getLogger(Application.class.getName());

    /**
     * BouncyCastle with the national algorithms, after the JDK's providers, as "BC".
     */
    public static final Provider PROVIDER = provider();

    public static final ContextProvider CONTEXT_PROVIDER = new ContextProvider();

    /**
     * Read from the system property eimzo.port, else 64646; Integer.getInteger also falls back to
     * the default when the property is not a number.
     */
    public static final int PORT = Integer.getInteger("eimzo.port", 64646);

    /**
     * Null until init runs; startServer calls init before the server starts.
     */
    public static PluginManager PLUGIN_MANAGER;

    public static boolean ASK_PERMISSION_MODE = true;

    public static JFrame TRAY_FRAME;

    /**
     * Set only when the tray accepted the icon, and NOTIFIER checks it to choose between a balloon
     * and the log.
     */
    private static TrayIcon trayIcon;

    private static Item[] items;

    /**
     * Reuses any provider already registered as BC; otherwise configures a new BouncyCastle
     * provider and registers it, so Security.getProvider("BC") elsewhere returns this same object.
     */
    private static Provider provider() {
        Provider bc = Security.getProvider("BC");
        if (bc == null) {
            bc = YTProvider.configure(new BouncyCastleProvider());
            Security.addProvider(bc);
        }
        return bc;
    }

    /**
     * The tray icon's messages, or the log where there is no tray.
     */
    static final Notifier NOTIFIER = (title, message, type) -> {
        if (trayIcon != null && type != NotifyType.NONE) {
            // Each NotifyType other than NONE is mapped by name to a TrayIcon.MessageType, so the
            // two enums must share those names.
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.valueOf(type.name()));
        } else {
            LOG.log(Level.INFO, "{0}: {1}", new Object[]{title, message});
        }
    };

    /**
     * Makes the plugins; the endpoint serves them.
     */
    public static synchronized void init() {
        // Being synchronized with a null check, the setup runs only once even when several threads
        // start servers.
        if (PLUGIN_MANAGER == null) {
            IDCardPlugin.initFixWin8Issue();
            PLUGIN_MANAGER = new PluginManager(PROVIDER, SessionManagerFactory.getSessionManager(), NOTIFIER, null, CONTEXT_PROVIDER);
            PLUGIN_MANAGER.addPlugin(new AppPlugin());
        }
    }

    public static Server startServer(int port) throws Exception {
        init();
        // Binds only to the loopback address at context root "/", with ServiceProviderEndpoint as
        // its one endpoint class.
        Server server = new Server("127.0.0.1", port, "/", null, ServiceProviderEndpoint.class);
        server.start();
        LOG.log(Level.INFO, "listening on ws://127.0.0.1:{0}/cryptapi", String.valueOf(port));
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The server starts before the menu, so a failed bind ends main with an exception and no
        // menu is shown.
        startServer(PORT);
        // The menu is built on the event dispatch thread, and main waits for it, so trayIcon is
        // set before the update check can notify.
        SwingUtilities.invokeAndWait(Application::showMenu);
        Thread update = new Thread(() -> {
            String version = UpdateChecker.check(ServiceProviderEndpoint.VERSION, "", null);
            // A null result means no notice; otherwise the version is formatted into the localized
            // message.
            if (version != null) {
                NOTIFIER.send(I18n.t("information"), String.format(I18n.t("new.version.s.is.available"), version), NotifyType.INFO);
            }
        }, "update-check");
        update.setDaemon(true);
        update.start();
        // Joining the current thread never returns, which keeps main alive; the process ends
        // through the menu's exit entry calling System.exit.
        Thread.currentThread().join();
    }

    private static Item[] items() {
        // Built once and cached, so the AWT tray menu and the Swing window menu share the same
        // item objects.
        if (items == null) {
            items = new Item[]{
                    new CKCIDCardCheckBoxItem(),
                    new CKCBaikTokenCheckBoxItem(),
                    new Separator(),
                    new CKCInfoItem(SupportedTokenUIHelpers.all()),
                    new CKCCheckPINCodeItem(SupportedTokenUIHelpers.all()),
                    new SearchPFXInFolder(I18n.t("dir.that.contains.pfx.files"), null),
                    new Separator(),
                    new ActionItem(I18n.t("exit"), e -> System.exit(0))
            };
        }
        return items;
    }

    private static void showMenu() {
        if (SystemTray.isSupported()) {
            PopupMenu popup = new PopupMenu();
            AWTItems.buildPopupMenu(popup, items());
            trayIcon = new TrayIcon(new ImageIcon(ToolFrame.class.getResource("icon.png")).getImage(), "E-IMZO", popup);
            trayIcon.setImageAutoSize(true);
            try {
                // On success the method returns. An AWTException clears trayIcon so NOTIFIER logs
                // instead, and falls through to the window menu, as does a platform without tray
                // support.
                SystemTray.getSystemTray().add(trayIcon);
                return;
            } catch (AWTException e) {
                LOG.log(Level.WARNING, "tray", e);
                trayIcon = null;
            }
        }
        showMyTrayMenu();
    }

    /**
     * A small window whose icon opens the menu, where no system tray exists.
     */
    public static void showMyTrayMenu() {
        // The frame and its popup are built once; later calls only show the existing window and
        // bring it to the front.
        if (TRAY_FRAME == null) {
            ToolFrame frame = new ToolFrame();
            JPopupMenu popup = new JPopupMenu();
            SwingItems.buildPopupMenu(popup, items());
            frame.lbIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The popup opens at the click point within the icon label.
                    popup.show(frame.lbIcon, e.getX(), e.getY());
                }
            });
            TRAY_FRAME = frame;
        }
        TRAY_FRAME.setVisible(true);
        TRAY_FRAME.toFront();
    }
}
