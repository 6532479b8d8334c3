/*
 * Caches key-value settings in a process-wide instance that pairs an in-memory Bundle with a
 * private SharedPreferences file. Writes go to both, and the file edit is applied asynchronously.
 * Reads try memory first; on a miss they read the file and copy the result into memory so later
 * reads skip the file. initialize must run before any other method, since the put and get methods
 * dereference the instance before getSharedPreferences can raise PPInitException.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

public final class PPDataCacheManager {


    private static final String KEY_SHARED_PREF = "pp_shared";

    private static volatile PPDataCacheManager cache;
    private final SharedPreferences mFile;
    private final Bundle mMemory;

    private static PPLogger logger = PPLoggerFactory.getLogger(PPDataCacheManager.class);

    private PPDataCacheManager(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        mMemory = new Bundle();
        mFile = appContext.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
    }

    public synchronized static void initialize(Context context) {
        // Only the first call creates the instance; later calls with another context are ignored.
        if (cache == null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            cache = new PPDataCacheManager(appContext);
            logger.d("PPDataCacheManager initialize");
        }
    }

    private synchronized static SharedPreferences getSharedPreferences() {
        if (cache == null) {
            throw new PPInitException();
        }
        return cache.mFile;
    }

    private synchronized static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    public synchronized static void putBoolean(String key, boolean value) {
        cache.mMemory.putBoolean(key, value);
        // apply writes to the file in the background, while the memory copy makes the new value
        // visible to reads at once.
        getEditor().putBoolean(key, value).apply();
        logger.d("insert cache %s : %b", key, value);
    }

    public synchronized static void putInt(String key, int value) {
        cache.mMemory.putInt(key, value);
        getEditor().putInt(key, value).apply();
        logger.d("insert cache %s : %d", key, value);
    }

    public synchronized static void putLong(String key, long value) {
        cache.mMemory.putLong(key, value);
        getEditor().putLong(key, value).apply();
        logger.d("insert cache %s : %d", key, value);
    }

    public synchronized static void putString(String key, String value) {
        cache.mMemory.putString(key, value);
        getEditor().putString(key, value).apply();
        logger.d("insert cache %s : %s", key, value);
    }

    public synchronized static String getString(String key, String defValue) {
        // A miss is detected by a null value rather than by containsKey, so a key whose resolved
        // value is null is read from the file again on every call.
        String value = cache.mMemory.getString(key);
        if (value == null) {
            value = getSharedPreferences().getString(key, defValue);
            // Stores the value read, including the default, so the next call for this key is
            // answered from memory.
            cache.mMemory.putString(key, value);
            logger.d("select file cache %s : %s", key, value);
        } else {
            logger.d("select memory cache %s : %s", key, value);
        }

        return value;
    }

    public synchronized static int getInt(String key, int defValue) {
        int value;
        if (cache.mMemory.containsKey(key)) {
            logger.d("select memory cache %s : %d", key, cache.mMemory.getInt(key));
            value = cache.mMemory.getInt(key);
        } else {
            value = getSharedPreferences().getInt(key, defValue);
            // For example, getInt("k", 5) on an absent key returns 5 and stores 5 in memory; a
            // later getInt("k", 7) then returns 5 while the file still has no entry.
            cache.mMemory.putInt(key, value);
            logger.d("select file cache %s : %d", key, value);
        }

        return value;
    }

    public synchronized static long getLong(String key, long defValue) {
        long value;
        if (cache.mMemory.containsKey(key)) {
            logger.d("select memory cache %s : %d", key, cache.mMemory.getLong(key));
            value = cache.mMemory.getLong(key);
        } else {
            value = getSharedPreferences().getLong(key, defValue);
            cache.mMemory.putLong(key, value);
            logger.d("select file cache %s : %d", key, value);
        }

        return value;
    }

    public synchronized static boolean getBoolean(String key, boolean defValue) {
        boolean value;
        if (cache.mMemory.containsKey(key)) {
            logger.d("select memory cache %s : %b", key, cache.mMemory.getBoolean(key));
            value = cache.mMemory.getBoolean(key);
        } else {
            value = getSharedPreferences().getBoolean(key, defValue);
            cache.mMemory.putBoolean(key, value);
            logger.d("select file cache %s : %b", key, value);
        }

        return value;
    }

    public synchronized static boolean containsKey(String key) {
        // Because reads copy defaults into memory, this reports true for a key that was only read
        // with a default and never written.
        return cache.mMemory.containsKey(key) || getSharedPreferences().contains(key);
    }

    public synchronized static void remove(String key) {
        getEditor().remove(key).apply();
        // The file entry and the memory entry are both dropped, so the next read falls back to the
        // default again.
        cache.mMemory.remove(key);
        logger.d("delete cache %s", key);
    }

    public synchronized static void clear() {
        getEditor().clear().apply();
        cache.mMemory.clear();
        logger.d("clear cache");
    }
}
