/*
 * Registers a plugin named certkey whose @Func methods each answer a session with one JSON reply
 * and return the result of sendJson. Only list_disks reports live data, taken from
 * CommonUtils.findDisks. Both certificate listings reply with a new empty list. load_key and
 * unload_key reply with a fail response that carries code -1100 and the localized
 * deprecated.function text. None of the methods here reads its @Arg parameters.
 */
package uz.yt.eimzo.kernel.plugin.certkey;

import java.security.Provider;
import java.util.LinkedList;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class CertKeyPlugin extends AbstractPlugin {

    public CertKeyPlugin() {
        super("certkey", I18n.t("plugin.works.with.keys.and.certificates"));
    }

    /**
     * Only delegates to AbstractPlugin and adds no behaviour of its own.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public boolean listDisks(WSSession wss) {
        return wss.sendJson(new JsonListDisksResponse(CommonUtils.findDisks()));
    }

    /**
     * The disk argument does not affect the result: the reply always wraps an empty LinkedList, so
     * any disk yields zero certificates.
     */
    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public boolean listCertificates(WSSession wss, @Arg(name = "disk", desc = "Диск") String disk) {
        return wss.sendJson(new JsonListCertificatesResponse(new LinkedList<>()));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public boolean listAllCertificates(WSSession wss) {
        return wss.sendJson(new JsonListCertificatesResponse(new LinkedList<>()));
    }

    /**
     * Every call gets the same fail response with code -1100, whatever the arguments. Nothing is
     * read from disk and no key identifier is produced.
     */
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public boolean loadKey(WSSession wss,
                           @Arg(name = "disk", desc = "Диск") String disk,
                           @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                           @Arg(name = "name", desc = "Имя файла без расширения") String name,
                           @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        return wss.sendJson(new JsonFailResponse(-1100, I18n.t("deprecated.function")));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public boolean unloadKey(WSSession wss,
            @Arg(name = "keyId", desc = "Идентификатор ключа") String keyId) {
        return wss.sendJson(new JsonFailResponse(-1100, I18n.t("deprecated.function")));
    }

}
