/*
 * Keeps SessionData in memory under random hex keys until an expiry time set for each entry. cache
 * maps each key to its data, and index maps an expiry time in milliseconds to the keys that expire
 * then. setSessionData and unsetSessionData update both maps under the write lock. The constructor
 * starts a CleanTask that calls run() every five minutes to evict entries whose expiry has passed.
 * The keys idcard, baikey and ckc are reserved: they never touch the maps and report fixed store
 * types.
 */
package uz.yt.eimzo.kernel.factory;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class SessionManagerFactory implements SessionManager, Runnable {

    private final static Logger LOG = Logger.getLogger(SessionManagerFactory.class.getName());

    /**
     * Created by getSessionManager on its first call and reused afterwards.
     */
    private static SessionManager INSTANCE = null;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final Map<String, CachObject> cache;
    /**
     * Several keys share one list when their expiry falls on the same millisecond.
     */
    private final Map<Long, List<String>> index;

    /**
     * 24 * 60 = 1440 minutes, one day, used when the data has no $$TTL_MINUTES entry.
     */
    public final int DEFAULT_TTL_MINUTES = 24 * 60;
    private final AtomicBoolean taskRunning = new AtomicBoolean(false);
    private CleanTask currentTask = null;
    private final Timer timer;

    private final SecureRandom random;

    static final String IDCARD_KEY = "idcard";
    static final String BAIK_KEY = "baikey";
    static final String CKC_KEY = "ckc";

    private SessionManagerFactory() {
        cache = new HashMap<>();
        index = new HashMap<>();
        random = new SecureRandom();
        timer = new Timer("Clean-timed-out-session-data");
        currentTask = new CleanTask(timer, taskRunning, this);
        currentTask.reschedule();
    }

    /////////////////////////////////////////////////////////////////////
    // Timer Clean task
    /////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        // tryLock lets the timer thread skip this pass instead of waiting when another thread
        // holds the read or write lock. Expired entries are then removed on a later pass.
        if (lock.writeLock().tryLock()) {
            try {
                Date now = new Date();
                Long ms = now.getTime();
                List<Long> old = new LinkedList<>();
                List<String> keys = new LinkedList<>();
                // Expired times and their keys are collected first and removed afterwards, because
                // removing from index while iterating its key set would fail. Example: with
                // buckets at now-1000 and now+5000, only the first bucket and its keys are
                // dropped.
                for (Long l : index.keySet()) {
                    if (l < ms) {
                        old.add(l);
                        for (String k : index.get(l)) {
                            keys.add(k);
                        }
                    }
                }
                for (Long l : old) {
                    index.remove(l);
                }
                for (String k : keys) {
                    cache.remove(k);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Reads the map size without taking the lock.
     */
    public int getCacheSite() {
        return cache.size();
    }

    /////////////////////////////////////////////////////////////////////
    // Final Methods & Factory
    /////////////////////////////////////////////////////////////////////
    /**
     * Purpose: Instance yaratadi va qaytaradi.
     * lang: JAVA
     *
     * @return Qaytaradi: SessionManager
     */
    public static SessionManager getSessionManager() {
        if (INSTANCE == null) {
            INSTANCE = new SessionManagerFactory();
        }
        return INSTANCE;
    }

    /////////////////////////////////////////////////////////////////////
    // Implemented Methods
    /////////////////////////////////////////////////////////////////////
    @Override
    public String setSessionData(SessionData sessionData) {
        lock.writeLock().lock();
        try {
            // 16 random bytes give a 32-character lowercase hex key.
            byte[] b = new byte[16];
            String key;
            do {
                random.nextBytes(b);
                key = Hex.toHexString(b);
            } while (sessionData.containsKey(key));

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            int ttl = DEFAULT_TTL_MINUTES;
            // The $$TTL_MINUTES value is cast straight to Integer, so any other type throws
            // ClassCastException. Example: a value of 30 stored at 10:00 gives an expiry of 10:30,
            // and the key goes into the index bucket for that millisecond.
            if (sessionData.containsKey("$$TTL_MINUTES")) {
                ttl = (Integer) sessionData.get("$$TTL_MINUTES");
            }
            cal.add(Calendar.MINUTE, ttl);
            Date disposed = cal.getTime();

            CachObject co = new CachObject(sessionData);
            // Creates the bucket the first time this expiry time is seen.
            if (!index.containsKey(disposed.getTime())) {
                index.put(disposed.getTime(), new LinkedList<>());
            }
            index.get(disposed.getTime()).add(key);
            cache.put(key, co);
            return key;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public SessionData getSessionData(String key) {
        // Reserved keys return a new empty SessionData on every call and never read the cache.
        if (key.equals(IDCARD_KEY)) {
            return new SessionData();
        } else if (key.equals(BAIK_KEY)) {
            return new SessionData();
        } else if (key.equals(CKC_KEY)) {
            return new SessionData();
        } else {
            lock.readLock().lock();
            try {
                CachObject co = cache.get(key);
                if (co == null) {
                    return null;
                }
                return co.sessionData;
            } finally {
                lock.readLock().unlock();
            }
        }
    }

    @Override
    public void unsetSessionData(String key) {
        // Reserved keys are never stored, so there is nothing to remove.
        if (key.equals(IDCARD_KEY)) {
            return;
        } else if (key.equals(BAIK_KEY)) {
            return;
        } else if (key.equals(CKC_KEY)) {
            return;
        } else {
            lock.writeLock().lock();
            try {
                CachObject co = cache.remove(key);
                // A key's expiry time is not stored with it, so every bucket is searched. Buckets
                // left empty are dropped afterwards, outside the key-set loop. An unknown key
                // changes nothing.
                if (co != null) {
                    List<Long> empty = new LinkedList<>();
                    for (Long l : index.keySet()) {
                        index.get(l).remove(key);
                        if (index.get(l).isEmpty()) {
                            empty.add(l);
                        }
                    }
                    for (Long l : empty) {
                        index.remove(l);
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public Type getSessionDataType(String key) {
        if (key.equals(IDCARD_KEY)) {
            return Type.IDCARD_EIMZO_KEY_STORE;
        } else if (key.equals(BAIK_KEY)) {
            return Type.BAIK_TOKEN_KEY_STORE;
        } else if (key.equals(CKC_KEY)) {
            return Type.CKC_STORE;
        } else {
            lock.readLock().lock();
            try {
                // An unknown or already evicted key gives null, while a stored entry without a
                // $TYPE entry gives UNKNOWN.
                if (!cache.containsKey(key)) {
                    return null;
                }
                CachObject co = cache.get(key);
                if (!co.sessionData.containsKey("$TYPE")) {
                    return Type.UNKNOWN;
                }
                String type = (String) co.sessionData.get("$TYPE");
                // valueOf needs the exact enum constant name; any other string falls back to
                // UNKNOWN.
                try {
                    return Type.valueOf(type);
                } catch (IllegalArgumentException e) {
                    return Type.UNKNOWN;
                }
            } finally {
                lock.readLock().unlock();
            }
        }
    }
}
