package uz.yt.eimzo.kernel.spi.plugin.manager;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

/**
 * Store session data
 */
public interface SessionManager {
    /**
     * TYPE uses one '$' prefix and every FIELD_ key uses '$$'. A new key must not reuse any
     * existing name.
     */
    String TYPE = "$TYPE";

    /**
     * Field used in SessionData, to identify certificate ID
     */
    String FIELD_CERTIFICATE_SERIAL_NUMBER = "$$CERTIFICATE_SERIAL_NUMBER";

    /**
     * Path keys sit alongside the FIELD_CERTIFICATE and FIELD_PRIVATE_KEY keys below.
     */
    String FIELD_CERTIFICATE_PATH = "$$CERTIFICATE_PATH";
    String FIELD_PRIVATE_KEY_PATH = "$$PRIVATE_KEY_PATH";

    String FIELD_CERTIFICATE = "$$CERTIFICATE";
    String FIELD_PRIVATE_KEY = "$$PRIVATE_KEY";

    String FIELD_KEY_STORE = "$$KEY_STORE";
    String FIELD_KEY_STORE_ALIAS = "$$KEY_STORE_ALIAS";
    String FIELD_KEY_STORE_PATH = "$$KEY_STORE_PATH";

    String FIELD_CERTIFICATE_CHAIN = "$$CERTIFICATE_CHAIN";

    String FIELD_CARD_ID = "$$CARD_ID";

    String FIELD_TOKEN_NAME = "$$TOKEN_NAME";

    String FIELD_TOKEN_VERSION = "$$TOKEN_VERSION";

    String FIELD_TOKEN_SERVICE = "$$TOKEN_SERVICE";

    String FIELD_CRL = "$$CRL";

    String FIELD_OFFLINE_CERTIFICATE_STATUS_PROVIDER = "$$OFFLINE_CERTIFICATE_STATUS_PROVIDER";

    String FIELD_FILE = "$$FILE";

    String FIELD_TRUSTED_CERTIFICATE_PROVIDER = "$$TRUSTED_CERTIFICATE_PROVIDER";

    String FIELD_TTL_MINUTES = "$$TTL_MINUTES";

    String FIELD_USE_COUNT = "$$USE_COUNT";

    String FIELD_KEY_PAIR = "$$KEY_PAIR";

    /**
     * The timeout constant after these keys is 60 * 6 = 360 minutes. Its name marks minutes, not
     * seconds or milliseconds.
     */
    String FIELD_PASSWORD = "$$PASSWORD";

    String FIELD_PASSWORD_EXPIRES_AT = "$$PASSWORD_EXPIRES_AT";

    /**
     * Six hours in minutes
     */
    int PASSWORD_TIMEOUT_MIN = 60 * 6; // 6 hours

    /**
     * Register new sessionData in sessionData manager
     *
     * @param sessionData dto object containing session object as value and id as key.
     * @see {{@link #getSessionData(String)}}
     * @return null if there is error while saving session else return session id
     */
    String setSessionData(SessionData sessionData);

    /**
     * Returns session from session Data manager.
     *
     * @param id if it is null this method return null
     * @return If there is an session in session data manager  that is attached to this id return session object else return null
     * @see {{@link #setSessionData(SessionData)}}
     */
    SessionData getSessionData(String id);

    /**
     * Call unset method if data is no longer needed.
     */
    void unsetSessionData(String id);

    /**
     * Returns type of data entered by {{@link #setSessionData(SessionData)}} for this id
     */
    Type getSessionDataType(String id);

    /**
     * Kinds that getSessionDataType reports for a stored id.
     */
    enum Type {
        FILE, BYTES, PRIVATE_KEY, CERTIFICATE, CERTIFICATE_CHAIN, KEY_PAIR, YTKS_KEY_STORE, PFX_KEY_STORE, IDCARD_EIMZO_KEY_STORE, BAIK_TOKEN_KEY_STORE, CKC_STORE, TRUST_STORE, CRL, UNKNOWN
    }
}
