/*
 * Base class for plugins driven by JSON function calls arriving over a WSSession. Its constructor
 * reflects over the concrete class and registers every method that returns boolean, carries @Func
 * and takes WSSession as its first parameter. It also records each remaining parameter's name,
 * description and optional flag from @Arg, or a positional default when @Arg is absent. process
 * parses a call, selects a registered function by plugin name, version, function name and argument
 * count, rejects blank required arguments and invokes the method reflectively; getApiDoc renders
 * the same registry as JSON text. The protected helpers show password, PIN code and key container
 * dialogs through Application.activateApp, and can keep a password in SessionData with an expiry
 * time.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.ContextProvider;
import uz.yt.eimzo.kernel.gui.controller.CKCPINCodeDialogController;
import uz.yt.eimzo.kernel.gui.controller.ChooseCKCDialogController;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.PasswordDialogController;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.dto.PasswordInfo;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class AbstractPlugin implements Plugin {

    protected String name;
    protected String description;

    protected Provider provider;
    protected Notifier notifier;
    protected SessionManager sessionManager;
    protected ContextProvider contextProvider;
    /**
     * Field initializers run before the constructor body, so this pattern is already set when the
     * constructor builds gson; reassigning it later has no effect on that Gson instance.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

    private final Gson gson;

    /**
     * Static flags shared by all plugins that rewrite an incoming plugin name "pfx". If both are
     * set, the call becomes "idcard", because the second check no longer sees "pfx".
     */
    public static boolean FORCE_ID_CARD_INSTEAD_PFX = false;
    public static boolean FORCE_BAIK_TOKEN_INSTEAD_PFX = false;

    class ArgDef {

        String name;
        String description;
        boolean optional;

        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }

    }

    /**
     * One callable function: its public name and version, the Method to invoke, and its arguments
     * in parameter order.
     */
    class FuncDef {

        String name;
        String version;
        String description;
        Method method;
        List<ArgDef> args;

        public FuncDef(String name, String version, String description, Method method) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.method = method;
            this.args = new LinkedList<>();
        }
    }

    private final List<FuncDef> funcDefs;

    public AbstractPlugin(String name, String description) {
        this.name = name;
        this.description = description;
        this.gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().setDateFormat(dateFormat).create();
        this.funcDefs = new LinkedList<>();
        // getDeclaredMethods returns only methods declared by the runtime class itself, not
        // inherited ones, and in no guaranteed order; that order is the one used for matching and
        // for getApiDoc.
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if (method.getReturnType().equals(Boolean.TYPE) && method.isAnnotationPresent(Func.class) && method.getParameterCount() >= 1 && method.getParameterTypes()[0].equals(WSSession.class)) {
                Func func = method.getAnnotation(Func.class);
                // An empty @Func name falls back to the Java method name.
                String funcName = func.name().isEmpty() ? method.getName() : func.name();
                FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
                funcDefs.add(funcDef);

                Annotation[][] paramAnnots = method.getParameterAnnotations();
                // Index 0 is the WSSession and gets no ArgDef, so the third parameter (index 2)
                // gets the default name "p1".
                for (int paramIndex = 1; paramIndex < paramAnnots.length; paramIndex++) {
                    Annotation[] annotations = paramAnnots[paramIndex];
                    ArgDef arg = new ArgDef(String.format("p%d", paramIndex - 1), "", false);
                    for (Annotation annotation : annotations) {
                        if (annotation.annotationType().equals(Arg.class)) {
                            arg.name = ((Arg) annotation).name();
                            arg.description = ((Arg) annotation).desc();
                            arg.optional = ((Arg) annotation).optional();
                        }
                    }
                    funcDef.args.add(arg);
                }
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void setContextProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Returns null when the call is not for this plugin or no function fits. An empty plugin field
     * matches any plugin. A non-empty plugin version is compared with the call's own version
     * string, and the function name and argument count must match exactly.
     */
    private FuncDef findFuncDef(JsonFunctionCall call) {

        String plugin = call.getPlugin() == null ? "" : call.getPlugin().trim();
        String pluginVersion = call.getPluginVersion() == null ? "" : call.getPluginVersion().trim();
        String callName = call.getName() == null ? "" : call.getName().trim();
        String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
        String callVersion = call.getVersion() == null ? "" : call.getVersion();

        if (!plugin.isEmpty() && !plugin.equals(this.getName())) {
            return null;
        }

        if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) {
            return null;
        }

        if (callName.isEmpty()) {
            return null;
        }

        for (FuncDef funcDef : this.funcDefs) {
            if (!funcDef.name.equals(callName) || arguments.length != funcDef.args.size()) {
                continue;
            }

            // && binds tighter than ||: a non-empty call version must equal the function's
            // version, while an empty one accepts the first function registered with that name and
            // argument count.
            if (!callVersion.isEmpty() && callVersion.equals(funcDef.version) || callVersion.isEmpty()) {
                return funcDef;
            }
        }

        return null;
    }

    @Override
    public boolean process(WSSession wss, String json) throws FunctionException {

        JsonFunctionCall call = this.gson.fromJson(json, JsonFunctionCall.class);
        if (FORCE_ID_CARD_INSTEAD_PFX && call.getPlugin() != null && call.getPlugin().equals("pfx")) {
            call.setPlugin("idcard");
        }

        if (FORCE_BAIK_TOKEN_INSTEAD_PFX && call.getPlugin() != null && call.getPlugin().equals("pfx")) {
            call.setPlugin("baikey");
        }

        // A call that matches no function returns false without sending anything to the session.
        FuncDef funcDef = this.findFuncDef(call);

        if (funcDef == null) {
            return false;
        }

        try {

            String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
            for (int i = 0; i < arguments.length; i++) {
                // findFuncDef has already made the argument count equal funcDef.args.size(), so
                // get(i) stays in range. A null or blank required argument gets a -1000 failure
                // response naming the argument index.
                if ((arguments[i] == null || arguments[i].trim().isEmpty()) && !funcDef.args.get(i).optional) {
                    return wss.sendJson(new JsonFailResponse(-1000, String.format(I18n.t("invalid.argument.passed.s.s.d"), call.getPlugin(), call.getName(), i)));
                }
            }

            // The WSSession goes in slot 0 and the string arguments follow. A target parameter
            // that cannot take a String makes invoke throw IllegalArgumentException, which the
            // catch below answers.
            Object[] passArgs = new Object[arguments.length + 1];
            passArgs[0] = wss;
            System.arraycopy(arguments, 0, passArgs, 1, arguments.length);

            // The boolean returned by the function becomes the result of process.
            return (boolean) funcDef.method.invoke(this, passArgs);

        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // An exception thrown inside the function arrives wrapped in
            // InvocationTargetException. It is answered here as a JSON error instead of
            // propagating as FunctionException, under the wrapped exception's name and message.
            Throwable t = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Override
    public String getApiDoc() {
        // A plugin without a description produces no API doc at all.
        if (this.description == null || this.description.trim().isEmpty()) {
            return null;
        }

        // The text is assembled by hand, with values placed as-is between quotes; optional is
        // written as the quoted string "true" or "false", and each function repeats this plugin's
        // name.
        StringBuilder sb = new StringBuilder();

        sb.append("{").append("\n");
        sb.append("\t").append("\"").append("name").append("\": ").append("\"").append(this.name).append("\"").append(",").append("\n");
        sb.append("\t").append("\"").append("description").append("\": ").append("\"").append(this.description).append("\"");

        if (!this.funcDefs.isEmpty()) {

            sb.append(",").append("\n");
            sb.append("\t").append("\"").append("functions").append("\": ").append("[");
            Iterator<FuncDef> funcIterator = this.funcDefs.iterator();
            while (funcIterator.hasNext()) {
                FuncDef funcDef = funcIterator.next();
                sb.append("{").append("\n");
                sb.append("\t\t").append("\"").append("name").append("\": ").append("\"").append(funcDef.name).append("\"").append(",").append("\n");
                sb.append("\t\t").append("\"").append("version").append("\": ").append("\"").append(funcDef.version).append("\"").append(",").append("\t").append("\n");
                sb.append("\t\t").append("\"").append("description").append("\": ").append("\"").append(funcDef.description).append("\"").append(",").append("\n");
                sb.append("\t\t").append("\"").append("arguments").append("\": ").append("[");
                if (!funcDef.args.isEmpty()) {
                    Iterator<ArgDef> argIterator = funcDef.args.iterator();
                    while (argIterator.hasNext()) {
                        ArgDef argDef = argIterator.next();
                        sb.append("{").append("\n");
                        sb.append("\t\t\t").append("\"").append("name").append("\"").append(" : ").append("\"").append(argDef.name).append("\",").append("\n");
                        sb.append("\t\t\t").append("\"").append("optional").append("\"").append(" : ").append("\"").append(argDef.optional).append("\",").append("\n");
                        sb.append("\t\t\t").append("\"").append("description").append("\"").append(" : ").append("\"").append(argDef.description).append("\"").append("\n");
                        sb.append("\t\t").append("}").append(argIterator.hasNext() ? "," : "");
                    }
                    sb.append("]").append(",").append("\n");
                } else {
                    sb.append("]").append(",").append("\n");
                }
                sb.append("\t\t").append("\"").append("plugin").append("\": ").append("\"").append(this.name).append("\"").append("\n");
                sb.append("\t").append("}").append(funcIterator.hasNext() ? "," : "");
            }
            sb.append("]").append("\n");

        } else {
            sb.append("\n");
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * The boolean decides whether the dialog shows its checkbox for keeping the password
     * temporarily.
     */
    protected PasswordInfo getPassword(String title, String text, boolean showCheckBox) {
        PasswordDialogController controller = new PasswordDialogController();
        controller.setCheckBoxVisible(showCheckBox);
        controller.getPassword(title, text);
        return controller.getPasswordInfo();
    }

    /**
     * Returns epoch milliseconds that many minutes from now; for example, 5 gives a time five
     * minutes ahead.
     */
    protected long getTimeAfterMinutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime().getTime();
    }

    /**
     * True only once the current time is strictly past the given epoch milliseconds.
     */
    protected boolean isExpired(long time) {
        Date now = new Date();
        Date at = new Date(time);
        return now.after(at);
    }

    /**
     * Returns the cached password unless its expiry has passed; a password saved without an expiry
     * key never expires here. The expiry value is read as a Long, as savePasswordForMinutes stores
     * it.
     */
    protected String getKeyPassword(SessionData sessionData) {
        if (sessionData == null) {
            return null;
        }
        if (sessionData.containsKey("$$PASSWORD")) {
            if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
                Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
                if (this.isExpired(time)) {
                    return null;
                }
            }
            return (String) sessionData.get("$$PASSWORD");
        }
        return null;
    }

    /**
     * Removes both keys so the next askKeyPassword call without force shows the dialog again;
     * sessionData must not be null.
     */
    protected void expirePassword(SessionData sessionData) {
        sessionData.remove("$$PASSWORD");
        sessionData.remove("$$PASSWORD_EXPIRES_AT");
    }

    protected void savePasswordForMinutes(String password, int minutes, SessionData sessionData) {
        sessionData.put("$$PASSWORD", password);
        sessionData.put("$$PASSWORD_EXPIRES_AT", this.getTimeAfterMinutes(minutes));
    }

    /**
     * With no session to cache in, the dialog is always shown and the save checkbox is hidden.
     */
    protected String askKeyPassword(String title, String text) {
        return this.askKeyPassword(title, text, null, true, false);
    }

    /**
     * Uses a cached, unexpired password if there is one, and otherwise prompts with the save
     * checkbox shown.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData) {
        return this.askKeyPassword(title, text, sessionData, false, true);
    }

    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force) {
        return this.askKeyPassword(title, text, sessionData, force, true);
    }

    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave) {
        return this.askKeyPassword(title, text, sessionData, force, allowSave, null);
    }

    /**
     * Sends a notifier warning, then shows the dialog through Application.activateApp. Cancel
     * returns null. With session data, the password is cached for PASSWORD_TIMEOUT_MIN minutes
     * when the checkbox is ticked, and otherwise for 1 minute.
     */
    private String showPasswordWindow(String title, String text, SessionData sessionData, boolean allowSave) {
        if (this.notifier != null) {
            this.notifier.send(I18n.t("password"), I18n.t("enter.password"), NotifyType.WARNING);
        }
        return Application.activateApp(new Callable<String>() {
            @Override
            public String call() throws Exception {
                PasswordInfo passwordInfo = getPassword(title, text, allowSave);
                if (!passwordInfo.isOk()) {
                    return null;
                }
                String password = String.valueOf(passwordInfo.getPassword());
                if (sessionData != null) {
                    if (passwordInfo.isSaveTemporary()) {
                        savePasswordForMinutes(password, SessionManager.PASSWORD_TIMEOUT_MIN, sessionData);
                    } else {
                        savePasswordForMinutes(password, 1, sessionData);
                    }
                }
                return password;
            }
        });
    }

    /**
     * Takes the cached password unless force is set or nothing is cached. With a handler, it
     * prompts again after each rejection until the handler accepts or the user cancels; a cancel
     * returns null.
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave, PasswordHandler handler) {

        String password = this.getKeyPassword(sessionData);

        if (force || password == null) {
            password = this.showPasswordWindow(title, text, sessionData, allowSave);
        }

        if (handler == null) {
            return password;
        }

        boolean passwordOk = false;

        do {
            if (password == null) {
                break;
            }
            passwordOk = handler.handle(password);
            if (!passwordOk) {
                password = this.showPasswordWindow(title, text, sessionData, allowSave);
            }
        } while (!passwordOk);

        return password;
    }

    /**
     * Opens the PIN code dialog for the given token helpers, prefilled from init, and returns what
     * the dialog collected.
     */
    protected CKCPINCodeInfo getCKCPinCode(CKCPINCodeInfo init, TokenUIHelper... tokenHelpers) {
        CKCPINCodeDialogController controller = new CKCPINCodeDialogController(init);
        controller.getPINCode(tokenHelpers);
        return controller.getPINCodeInfo();
    }

    /**
     * Returns null when the user does not confirm the dialog; skipActivation is passed on to
     * Application.activateApp.
     */
    private CKCPINCodeInfo showCKCPINCodeWindow(CKCPINCodeInfo init, boolean skipActivation, TokenUIHelper... tokenHelpers) {
        if (this.notifier != null) {
            this.notifier.send(I18n.t("pin.code"), I18n.t("enter.pin.code"), NotifyType.WARNING);
        }
        return Application.activateApp(new Callable<CKCPINCodeInfo>() {
            @Override
            public CKCPINCodeInfo call() throws Exception {
                CKCPINCodeInfo pinCodeInfo = getCKCPinCode(init, tokenHelpers);
                if (!pinCodeInfo.isOk()) {
                    return null;
                }
                return pinCodeInfo;
            }
        }, skipActivation);
    }

    public CKCPINCodeInfo askCKCPINCode(CKCPINCodeHandler handler, TokenUIHelper... tokenHelpers) {
        return this.askCKCPINCode(handler, false, tokenHelpers);
    }

    /**
     * Loops until the handler accepts a PIN code. Each retry reopens the dialog prefilled with the
     * previous attempt. A cancel or an empty PIN code returns null and ends the loop.
     */
    public CKCPINCodeInfo askCKCPINCode(CKCPINCodeHandler handler, boolean skipActivation, TokenUIHelper... tokenHelpers) {
        CKCPINCodeInfo pincodeInfo;
        boolean passwordOk = false;
        CKCPINCodeInfo last = null;
        do {
            pincodeInfo = showCKCPINCodeWindow(last, skipActivation, tokenHelpers);
            if (pincodeInfo == null) {
                return null;
            }
            if (pincodeInfo.getPincode() == null || pincodeInfo.getPincode().length == 0) {
                return null;
            }
            passwordOk = handler.handle(pincodeInfo);
            last = pincodeInfo;
        } while (!passwordOk);
        return pincodeInfo;
    }

    protected CKCItem getCKC(TokenUIHelper... tokenHelpers) {
        ChooseCKCDialogController controller = new ChooseCKCDialogController();
        controller.chooseCKC(tokenHelpers);
        return controller.getDevice();
    }

    /**
     * Sends a notifier warning first, then runs the container choice dialog through
     * Application.activateApp.
     */
    private CKCItem showChooseCKCWindow(boolean skipActivation, TokenUIHelper... tokenHelpers) {
        if (this.notifier != null) {
            this.notifier.send(I18n.t("crypto.key.container"), I18n.t("choose.cypto.key.container"), NotifyType.WARNING);
        }
        return Application.activateApp(new Callable<CKCItem>() {
            @Override
            public CKCItem call() throws Exception {
                return getCKC(tokenHelpers);
            }
        }, skipActivation);
    }

    public CKCItem chooseCKC(TokenUIHelper... tokenHelpers) {
        return this.chooseCKC(false, tokenHelpers);
    }

    /**
     * Returns the device chosen in the dialog, as given by ChooseCKCDialogController.getDevice.
     */
    public CKCItem chooseCKC(boolean skipActivation, TokenUIHelper... tokenHelpers) {
        return showChooseCKCWindow(skipActivation, tokenHelpers);
    }

}
