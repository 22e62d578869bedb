/*
 * Registers a plugin named "crl" whose five CRL functions are declared with @Func and @Arg
 * metadata: open, open from file, info, verify and certificate status check. All five answer the
 * same way. Each sends a JSON fail response with code -1101 and the text "Deprecated plugin"
 * through the caller's WSSession, then returns the boolean that sendJson gives back. No state is
 * kept between calls, so the functions can be called in any order.
 */
package uz.yt.eimzo.kernel.plugin.crl;

import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.ws.WSSession;

public class CrlPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(CrlPlugin.class.getName());

    public CrlPlugin() {
        // The short name "crl" and a description looked up by I18n key are handed to
        // AbstractPlugin, so the description text follows the current I18n setup rather than this
        // class.
        super("crl", I18n.t("plugin.works.with.crl"));
    }

    @Func(name = "open_crl", desc = "Открывает CRL")
    public boolean openCrl(WSSession wss,
                           @Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64) {
        // The reply does not depend on crl_64, so a null, empty or malformed value gets the same
        // -1101 failure as a valid one.
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "open_crl_file", desc = "Открывает CRL из файла")
    public boolean openCrlFile(WSSession wss,
                               @Arg(name = "file_id", desc = "Идентификатор файла (полученный из фукнции других плагинов)") String fileId) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "get_crl_info", desc = "Получить информацию о CRL")
    public boolean getCrlInfo(WSSession wss,
                              @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "verify_crl", desc = "Верификация CRL")
    public boolean verifyCrl(WSSession wss,
                             @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
                             @Arg(name = "crl_issuer_certificate_64", desc = "Сертификат издателя CRL в кодировке BASE64") String crl_issuer_certificate_64,
                             @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификации сертификата издателя CRL") String tsid) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

    @Func(name = "check_certificate", desc = "Проверка статуса сертификата по CRL")
    public boolean checkCertificate(WSSession wss,
                                    @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов)") String cid,
                                    @Arg(name = "subject_certificate_64", desc = "Проверяемый сертификат в кодировке BASE64") String certificate_64,
                                    @Arg(name = "check_date", desc = "Дата проверки в формате 'yyyy.MM.dd HH:mm:ss'") String checkDate) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }

}
