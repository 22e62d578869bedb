/*
 * Shared harness for the server tests. start brings up one server per JVM on a free port, with a
 * temporary key folder. call and callText send one JSON request per fresh WebSocket with an Origin
 * header, and answer runs background threads that click through the dialogs a request opens. An
 * answer must be queued before the call that opens its dialog, because callText blocks until the
 * reply and then interrupts every queued thread, so leftover answers never reach the next call.
 * newPfx, issuedPfx and issued build keys on the shared disk folder and return the id that load
 * gets back.
 */
package uz.yt.eimzo.websocket.server;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.glassfish.tyrus.server.Server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.websocket.server.menu.CheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCCheckPINCodeItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCInfoItem;

/**
 * Runs the server on a free port, calls it as a page of a given origin would, and answers the
 * program's dialogs as a user would.
 */
public class ServerTestSupport {
    /**
     * The Origin header used by call; callText accepts any origin, which ServerTest uses for
     * origins that are never allowed.
     */
    public static final String ORIGIN = "http://localhost";
    /**
     * Absolute path of the temporary key folder, ending in a separator. start sets it once, and
     * each key helper passes it as the disk argument.
     */
    public static String disk;
    private static Server server;
    private static int port;

    /**
     * The method is synchronized and guarded by the null check, so every test class can call it
     * while the server, port and folder are made once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (server == null) {
            // Points the Java preferences user root at a temporary folder before the server
            // starts.
            System.setProperty("java.util.prefs.userRoot", System.getProperty("java.io.tmpdir") + "/eimzo-test-prefs");
            // Binding port 0 lets the system pick a free port; the socket is closed before the
            // number is passed to startServer.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            server = Application.startServer(port);
            java.io.File dir = java.nio.file.Files.createTempDirectory("disk").toFile();
            // Redirects the default PFX folder to the same temporary folder that disk names.
            uz.yt.eimzo.kernel.utils.CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = dir.getAbsolutePath();
            disk = dir.getAbsolutePath() + java.io.File.separator;
        }
    }

    /**
     * Makes a key pair and a temporary PFX of it on the test disk, and loads its key.
     */
    public static String newPfx(String name, String password) throws Exception {
        JsonObject pair = call("pkcs10", "generate_keypair", "OZMST-286-2024-2", "");
        org.junit.Assert.assertTrue(pair.toString(), pair.get("success").getAsBoolean());
        // The arguments are disk, an empty string, the file name, "key", the key pair id, the
        // password and the subject DN, which KeyFileJobsTest later finds in the certificate info.
        JsonObject saved = call("pfx", "save_temporary_pfx", disk, "", name, "key", pair.get("id").getAsString(), password, "CN=Test User,O=Org");
        org.junit.Assert.assertTrue(saved.toString(), saved.get("success").getAsBoolean());
        return load("pfx", name);
    }

    /**
     * Lists the plugin's certificates on disk and loads the first entry whose name equals name
     * exactly. For "pfx" the load takes disk, path, name and alias; any other plugin also gets the
     * entry's serialNumber. If no entry matches, it throws an AssertionError that includes the
     * listing.
     */
    public static String load(String plugin, String name) throws Exception {
        com.google.gson.JsonArray list = call(plugin, "list_certificates", disk).get("certificates").getAsJsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject k = list.get(i).getAsJsonObject();
            if (k.get("name").getAsString().equals(name)) {
                JsonObject loaded = plugin.equals("pfx")
                        ? call(plugin, "load_key", disk, k.get("path").getAsString(), name, k.get("alias").getAsString())
                        : call(plugin, "load_key", disk, k.get("path").getAsString(), name, k.get("alias").getAsString(), k.get("serialNumber").getAsString());
                org.junit.Assert.assertTrue(loaded.toString(), loaded.get("success").getAsBoolean());
                return loaded.get("id").getAsString();
            }
        }
        throw new AssertionError(name + " is not listed: " + list);
    }


    /**
     * Set once the test origin has been let in. It is static, so the permission dialog is answered
     * once per JVM, not once per class.
     */
    private static boolean allowed;
    /**
     * Answer threads not yet cancelled. It is a copy-on-write list because answer adds to it while
     * callText iterates over it and clears it.
     */
    private static final java.util.List<Thread> ANSWERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Lets the test origin in, answering the permission dialog once.
     */
    public static synchronized void allowOrigin() throws Exception {
        if (!allowed) {
            // The Allow answer is queued first, then the get_jvm_version call opens the permission
            // dialog it clicks. allowed is set only after that call succeeds.
            answer(I18n.t("button.allow"));
            org.junit.Assert.assertTrue(call("app", "get_jvm_version").get("success").getAsBoolean());
            allowed = true;
        }
    }

    /**
     * Sends one call and returns the reply, as text.
     */
    public static String callText(String origin, String json) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        StringBuilder sb = new StringBuilder();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", origin)
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/cryptapi"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        sb.append(data);
                        if (last) {
                            reply.complete(sb.toString());
                        }
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText(json, true);
        try {
            // Waits at most 120 s for the reply; the socket is aborted whether or not the reply
            // came.
            return reply.get(120, TimeUnit.SECONDS);
        } finally {
            ws.abort();
            // answers not used by this call are not left for the next one
            for (Thread t : ANSWERS) {
                t.interrupt();
            }
            ANSWERS.clear();
        }
    }

    public static JsonObject call(String plugin, String name, String... arguments) throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("plugin", plugin);
        call.addProperty("name", name);
        // The varargs become a JSON array of strings. For example, call("pfx",
        // "list_certificates", disk) sends
        // {"plugin":"pfx","name":"list_certificates","arguments":[disk]}.
        call.add("arguments", new com.google.gson.Gson().toJsonTree(arguments));
        return JsonParser.parseString(callText(ORIGIN, call.toString())).getAsJsonObject();
    }

    /**
     * Waits for a window showing a button with this text, types the texts into its text fields in
     * order, then clicks the button.
     */
    public static void answer(String button, String... texts) {
        answer(1, button, texts);
    }

    /**
     * The same, for as many windows one after another; with more than one, window k gets only the
     * k-th text.
     */
    public static void answer(int times, String button, String... texts) {
        // Windows already showing are recorded now, in the caller's thread, so the thread acts
        // only on windows opened after this call, even if an older window shows the same button.
        java.util.Set<Window> stale = new java.util.HashSet<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                stale.add(w);
            }
        }
        // Polls every 100 ms for up to 60 s from thread start. On each pass it takes the first new
        // showing window that holds the button, fills it and clicks, waits for the window to
        // close, counts it as done and scans again.
        Thread t = new Thread(() -> {
            long until = System.currentTimeMillis() + 60000;
            int left = times;
            while (left > 0 && System.currentTimeMillis() < until) {
                for (Window w : Window.getWindows()) {
                    AbstractButton b = w.isShowing() && !stale.contains(w) ? find(w, button) : null;
                    if (b != null) {
                        try {
                            Thread.sleep(700);
                            // Window k gets only texts[k-1], clamped to the array end. With
                            // answer(3, ok, "9999", "", "1234") the windows get "9999", "" and
                            // "1234"; with answer(2, ok, pin) the first window gets pin and the
                            // second an empty range, so nothing is typed there. When times is 1,
                            // the whole array goes to the one window.
                            String[] mine = times > 1 ? java.util.Arrays.copyOfRange(texts, Math.min(times - left, texts.length),
                                    Math.min(times - left + 1, texts.length)) : texts;
                            // Filling and clicking run on the Swing event thread, and
                            // invokeAndWait blocks until they are done. Only editable fields take
                            // a text, so a read-only field does not use one up.
                            SwingUtilities.invokeAndWait(() -> {
                                int i = 0;
                                for (JTextComponent f : fields(w, new java.util.ArrayList<>())) {
                                    if (i < mine.length && f.isEditable()) {
                                        f.setText(mine[i++]);
                                    }
                                }
                                b.doClick();
                            });
                            // Waits for the clicked window to close, within the same deadline, so
                            // the next window counted is a different one.
                            while (w.isShowing() && System.currentTimeMillis() < until) {
                                Thread.sleep(50);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt, such as the one callText sends, ends the thread
                            // quietly.
                            return;
                        } catch (Exception e) {
                            // Other failures end only this thread; the test thread does not see
                            // the exception.
                            throw new IllegalStateException(e);
                        }
                        left--;
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "answer-" + button);
        // The thread is a daemon, so unused answer threads do not keep the JVM alive.
        t.setDaemon(true);
        ANSWERS.add(t);
        t.start();
    }

    /**
     * Searches depth-first for the first showing AbstractButton whose text equals text exactly,
     * and returns null if there is none.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isShowing()) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Collects showing text components in depth-first component order, which is the order the
     * texts are typed in. A text component's own children are not searched.
     */
    private static java.util.List<JTextComponent> fields(Container c, java.util.List<JTextComponent> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent && child.isShowing()) {
                out.add((JTextComponent) child);
            } else if (child instanceof Container) {
                fields((Container) child, out);
            }
        }
        return out;
    }

    /**
     * Makes a key pair and its PKCS#10 request, has the CA issue the certificate, saves a PFX of
     * them on the test disk through save_pfx, and loads its key.
     */
    public static String issuedPfx(uz.yt.baikey.pki.TestCA ca, String name, String password) throws Exception {
        return issued("pfx", ca, name, password);
    }

    /**
     * The same for "pfx" or "ytks".
     */
    public static String issued(String plugin, uz.yt.baikey.pki.TestCA ca, String name, String password) throws Exception {
        // Makes a key pair, then a PKCS#10 request for "CN=name,O=Org" with an empty third
        // argument. The request's public key, built with Application.PROVIDER, is what TestCA
        // certifies.
        String pair = call("pkcs10", "generate_keypair", "OZMST-286-2024-2", "").get("id").getAsString();
        JsonObject request = call("pkcs10", "create_pkcs10", pair, "CN=" + name + ",O=Org", "");
        org.junit.Assert.assertTrue(request.toString(), request.get("success").getAsBoolean());
        org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest pkcs10 = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(
                org.bouncycastle.util.encoders.Base64.decode(request.get("pkcs10_64").getAsString())).setProvider(Application.PROVIDER);
        String[] chain = new String[3];
        // The certificates are sent as base64 in the order ca.chain returns them; the loop reads
        // three entries from that array.
        java.security.cert.X509Certificate[] certificates = ca.chain(ca.issue("CN=" + name + ",O=Org", pkcs10.getPublicKey()));
        for (int i = 0; i < 3; i++) {
            chain[i] = org.bouncycastle.util.encoders.Base64.toBase64String(certificates[i].getEncoded());
        }
        // The function name is built from the plugin name, giving "save_pfx" or "save_ytks". The
        // arguments match save_temporary_pfx except that they end with the three certificates
        // instead of a DN.
        JsonObject saved = call(plugin, "save_" + plugin, disk, "", name, "key", pair, password, chain[0], chain[1], chain[2]);
        org.junit.Assert.assertTrue(saved.toString(), saved.get("success").getAsBoolean());
        return load(plugin, name);
    }

    /**
     * Checks or unchecks a menu check box, as the user does.
     */
    public static void toggle(CheckBoxItem item, boolean checked) {
        // Calls the item's listener directly with a synthetic event whose source is a throwaway
        // AWT Checkbox; only the listener runs.
        item.getItemListener().itemStateChanged(new ItemEvent(new Checkbox(), ItemEvent.ITEM_STATE_CHANGED,
                null, checked ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    /**
     * The menu's information and PIN check, on the device listed while the other kind is left out.
     */
    public static void menuInfoAndPINCheck(CheckBoxItem other, String pin) {
        // other is unchecked first and checked again in the finally block, so it is back on for
        // later tests even if an action throws.
        toggle(other, false);
        try {
            answer(I18n.t("button.ok"));
            // The actions run with a null event. No callText follows, so answers left unused here
            // stay until the next call or their 60 s limit.
            new CKCInfoItem(SupportedTokenUIHelpers.all()).getActionListener().actionPerformed(null);
            // The first window gets the PIN, and nothing is typed into the second.
            answer(2, I18n.t("button.ok"), pin);
            new CKCCheckPINCodeItem(SupportedTokenUIHelpers.all()).getActionListener().actionPerformed(null);
        } finally {
            toggle(other, true);
        }
    }
}
