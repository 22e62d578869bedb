/*
 * Registers a plugin named "ftjc" whose functions all answer with a fixed reply and never read
 * their arguments. The two list functions send an empty token list. The rest report a failure
 * code: -1001 for loading a key, -2008 for installing an applet, and -1010 for every function that
 * takes a key identifier. A client therefore always sees no tokens and gets no identifier that the
 * key-based functions would accept.
 */
package uz.yt.eimzo.kernel.plugin.ftjc;

import java.util.LinkedList;

import uz.yt.eimzo.kernel.plugin.baikey.json.JsonListTokensResponse;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.ws.WSSession;

public class FTJCPlugin extends AbstractPlugin {

	/**
	 * "ftjc" is the plugin identifier passed to AbstractPlugin; the second argument is its
	 * localized description.
	 */
	public FTJCPlugin() {
		super("ftjc", I18n.t("plugin.works.with.ftjc"));
	}

	@Func(name = "list_tokens",
			desc = "Получить список токенов")
	public boolean listTokens(WSSession wss) {
		// The list is empty, so the client gets a successful reply that lists no tokens, not an
		// error.
		return wss.sendJson(new JsonListTokensResponse(new LinkedList()));
	}

	@Func(name = "list_all_keys",
			desc = "Получить список всех ключей из подключенных токенов")
	public boolean listAllKeys(WSSession wss,
			@Arg(name = "except_cards", desc = "Исключить токены с идентификатором (разделенных запятой)", optional = true) String exceptCardUIDs) {
		// except_cards is optional and not read; with no tokens listed, there is nothing to
		// exclude.
		return wss.sendJson(new JsonListTokensResponse(new LinkedList()));
	}

	@Func(name = "load_key",
			desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
	public boolean loadKey(WSSession wss,
			@Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID) {
		// Any card_uid, including null, yields -1001, with the message for an invalid card
		// identifier.
		return wss.sendJson(new JsonFailResponse(-1001, I18n.t("invalid.arg.card.uid")));
	}

	@Func(name = "verify_pin",
			desc = "Проверить PIN код токена")
	public boolean verifyPin(WSSession wss,
							 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
							 @Arg(name = "pinType", desc = "Тип PIN кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
		// pinType is not examined; the key lookup failure -1010 is the reply for every call,
		// whatever the PIN type.
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "change_pin",
			desc = "Изменить PIN код токена")
	public boolean changePin(WSSession wss,
							 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
							 @Arg(name = "pinType", desc = "Тип PIN кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "unload_key",
			desc = "Удалить загруженные ключи по идентификатору")
	public boolean unloadKey(WSSession wss,
							 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
		// This returns the same -1010 as the other key-based functions, so unloading never reports
		// success.
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "store_certificates",
			desc = "Сохранить сертификаты в USB-токен")
	public boolean storeCertificates(WSSession wss,
									 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
									 @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
									 @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
									 @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
		// None of the three Base64 certificates is decoded, so malformed input gets the same -1010
		// as well-formed input.
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "set_name",
			desc = "Установить название USB-токену")
	public boolean setName(WSSession wss,
						   @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
						   @Arg(name = "name", desc = "Название (не более 80 байтов)") String name) {
		// The name is not read, so its described 80-byte limit plays no part in the reply.
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "get_random_data",
			desc = "Создать случайные данные в USB-токене")
	public boolean getRandomData(WSSession wss,
							 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "set_user_data",
			desc = "Записать или Удалить пользовательские данные")
	public boolean setUserData(WSSession wss,
								 @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
								 @Arg(name = "data_64", desc = "Данные в кодировке BASE64 или '' для удаления заранее сохраненых данных", optional = true) String data_64) {
		// An empty data_64, described as a request to delete data, gets the same reply as new
		// data.
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "get_user_data",
			desc = "Извлечь пользовательские данные")
	public boolean getUserData(WSSession wss,
							   @Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
		return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
	}

	@Func(name = "install_applet",
			desc = "Загрузить апплет в USB-токен")
	public boolean installApplet(WSSession wss,
								 @Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID,
								 @Arg(name = "applet_64", desc = "Подписанный апплет в кодировке BASE64") String applet_64,
								 @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) апплета") String signature_hex) {
		// Unlike the key-based functions, this one reports -2008, token not found, because it
		// addresses a card by card_uid; the applet and its signature are never checked.
		return wss.sendJson(new JsonFailResponse(-2008, I18n.t("usb.token.is.not.found")));
	}
}
