/*
 * Exposes two plugin functions over a websocket session. One unpacks a signed, Base64-encoded zip
 * onto one of the detected disks. The other registers a readable file in the session store and
 * returns a key for it. Every outcome, success or error, is sent to the client as a JSON reply
 * through the session, and the boolean result is whatever sendJson returns.
 */
package uz.yt.eimzo.kernel.plugin.fileio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class FileIOPlugin extends AbstractPlugin {
	private static final Logger LOG = Logger.getLogger(FileIOPlugin.class.getName());

	public FileIOPlugin() {
		super("fileio", I18n.t("plugin.works.with.files"));
	}

	@Func(name = "write_file",
			desc = "Записать содержимое zip файла на диск")
	public boolean writeFile(WSSession wss,
			@Arg(name = "disk", desc = "Диск") String disk,
			@Arg(name = "zip_64", desc = "Zip файл в кодировке BASE64") String zip_64,
			@Arg(name = "signature_hex", desc = "Подпись (в формате HEX) Zip файла") String signature_hex) {

		// check arguments
		Set<String> disks = CommonUtils.findDisks();


		// The disk must exactly match one of the names from CommonUtils.findDisks(); any other
		// value, including null, is rejected with -2011 before anything is decoded.
		if (!disks.contains(disk)) {

			return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));

		}

        try {
            byte[] zip = Base64.decode(zip_64);

            // The signature is checked over the raw zip bytes with the plugin's provider before
            // anything is unpacked, so an unsigned or altered archive writes nothing.
            if (!CommonUtils.verifyContent(zip, signature_hex, provider)) {
                return wss.sendJson(new JsonFailResponse(-4000, I18n.t("file.signature.is.invalid")));
            }

            Map<String, byte[]> files = CommonUtils.getZipContent(zip);
            File base = new File(disk);
            // All entries are checked in a first pass before any file is written, so one escaping
            // entry such as "../x" aborts the whole write and leaves the disk untouched.
            for (String name : files.keySet()) {
                if (!isInside(base, new File(disk, name))) {
                    throw new IOException("Zip entry is outside of the target disk: " + name);
                }
            }
            for (String name : files.keySet()) {
                File f = new File(disk, name);

                CommonUtils.saveFile(f, files.get(name));
            }

			return wss.sendJson(new JsonSuccessfulResponse());
		} catch (IOException e) {
			LOG.log(Level.SEVERE, name, e.getMessage());

			return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage()));
		}  catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);

			return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
		}
	}

	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps out a sibling that shares the prefix: with base "D:\data",
		// the path "D:\data2\a" does not start with "D:\data\" and is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	@Func(name = "load_file",
			desc = "Загруить файл")
	public boolean loadFile(WSSession wss,
			@Arg(name = "path", desc = "Путь к файлу") String path) {

		// check arguments
		File f = new File(path);

		// The checks run in order, so a missing path gets -2003 even if it would also be
		// unreadable; only the File object is stored, and nothing is read here.
		if (!f.exists()) {
			return wss.sendJson(new JsonFailResponse(-2003, I18n.t("file.does.not.exists")));
		} else if (!f.isFile()) {
			return wss.sendJson(new JsonFailResponse(-2004, I18n.t("file.is.directory")));
		} else if (!f.canRead()) {
			return wss.sendJson(new JsonFailResponse(-2005, I18n.t("no.access.to.read.file")));
		}

		// create data
		SessionData data = new SessionData();

		data.put("$TYPE", SessionManager.Type.FILE.name());
		data.put("$$FILE", f);

		// The client sends the returned key later to refer to this file; the reply carries it
		// together with the type stored under "$TYPE".
		String key = sessionManager.setSessionData(data);

		return wss.sendJson(new JsonIdTypeResponse(key, (String) data.get("$TYPE")));
	}
}
