/*
 * Holds one stored SessionData as a cache value of SessionManagerFactory.
 */
package uz.yt.eimzo.kernel.factory;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

class CachObject {

    SessionData sessionData;

    public CachObject(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    public SessionData getSessionData() {
        return sessionData;
    }
}
