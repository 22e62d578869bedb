/*
 * Registers a "cryptoauth" plugin that lists low-level hashing, signing and signature-checking
 * functions, each with @Func and @Arg metadata for its name and inputs. The only method that keeps
 * state is setProvider. It passes the security Provider up to AbstractPlugin and builds a
 * MessageDigester and a KeyUtils bound to that same Provider. Every exposed function sends a JSON
 * fail response with code -1101 and "Deprecated plugin" through the WSSession and returns
 * sendJson's result, whatever its arguments, so no call depends on setProvider having run first.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth;

import java.security.Provider;
import java.util.logging.Logger;

import uz.yt.cams.us.common.pki.MessageDigester;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class CryptoAuthPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(CryptoAuthPlugin.class.getName());

    /**
     * Null until setProvider runs, and after that tied to the Provider most recently passed in.
     */
    private MessageDigester digester;
    /**
     * Created alongside digester in setProvider from the same Provider, so once set the two
     * helpers always share one provider.
     */
    private KeyUtils keyUtils;


    public CryptoAuthPlugin() {
        // The name "cryptoauth" and a localized description are handed to AbstractPlugin, and the
        // helpers are not built here because no Provider is known yet.
        super("cryptoauth", I18n.t("plugin.low.level.crypto"));
    }

    @Override
    public void setProvider(Provider provider) {
        // The base class gets the Provider first, then both helpers are rebuilt from it. A second
        // call replaces both helpers with ones bound to the new Provider, and a null provider is
        // passed straight to their constructors.
        super.setProvider(provider);
        digester = new MessageDigester(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "get_digest_hex", desc = "Вычислить хеш (в формате HEX) данных")
    public boolean getDigestHex(WSSession wss,
                                @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64) {
        // The reply never decodes data_64, so an empty or invalid BASE64 string gets the same
        // -1101 failure as valid data.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "get_signature", desc = "Подписать данные ключем задаваемым идентификатором")
    public boolean getSignature(WSSession wss,
                                @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
                                @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        // No key lookup happens for id, so an unknown identifier and a known one get the same
        // failure reply.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "get_digest_hex_signature", desc = "Подписать хеш (в формате HEX) ключем задаваемым идентификатором")
    public boolean getDigestHexSignature(WSSession wss,
                                         @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
                                         @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        // digest_hex is not parsed as hex, so an odd-length or non-hex value raises no error
        // before the reply is sent.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "verify_signature_with_id", desc = "Верифицировать подпись данных ключем задаваемым идентификатором")
    public boolean verifySignatureWithId(WSSession wss,
                                         @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
                                         @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                         @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        // Returns sendJson's own result, so the boolean reports on sending the reply, never on
        // whether a signature is valid.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "verify_signature_with_certificate", desc = "Верифицировать подпись данных сертификатом")
    public boolean verifySignatureWithCertificate(WSSession wss,
                                                  @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
                                                  @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                                  @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String certificate_64) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "verify_digest_hex_signature_with_id", desc = "Верифицировать подпись хеша (в формате HEX) ключем задаваемым идентификатором")
    public boolean verifyDigestHexSignatureWithId(WSSession wss,
                                                  @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
                                                  @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                                  @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "verify_digest_hex_signature_with_certificate", desc = "Верифицировать подпись хеша (в формате HEX) сертификатом")
    public boolean verifyDigestHexSignatureWithCertificate(WSSession wss,
                                                           @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
                                                           @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                                           @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String certificate_64) {
        // As in every function here, the same -1101 response is sent for any combination of
        // digest, signature and certificate, including nulls.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

}
