package com.velnenor.ippo.workout.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A collection of methods to read and write settings, with a
 * simple in-class caching of values to cut down on the number of
 * IO access. The setter methods will both store the value in the
 * cache and write value through to disk for persistence.
 */
public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Interface for objects that want to listen on settings changes.
     */
    public interface Listener {
        void onSettingsChanged(String key);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe without explicit locking.
     */
    private static final class SingletonHolder {
        static Settings instance = new Settings();
    }

    public static Settings getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Guarded by its own lock, separate from mValues, so notifying listeners does not block reads
     * and writes of settings.
     */
    private final ArrayList<Listener> mListeners;
    /**
     * Cache of values read or written through this class. A value written to "app_settings" by
     * other code is not seen here once the key is cached.
     */
    private final HashMap<String, Object> mValues;

    private Settings() {
        mListeners = new ArrayList<Listener>();
        mValues = new HashMap<String, Object>();
    }

    /**
     * Gets the value of an String setting
     *
     * @param context that is used to read the setting from disk
     * @param key of the setting
     * @param defaultValue if the setting doesn't exist
     *
     * @return the value of the setting with the given key or the given defaultValue
     * if no value was found
     */
    public String getString(Context context, String key, String defaultValue) {
        synchronized (mValues) {
            // The cast throws ClassCastException if the key was cached as another type, so each
            // key must always be used with a single type.
            String value = (String)mValues.get(key);
            // Null means "not cached". A missing key therefore reads from disk on every call and
            // returns the default without caching it.
            if (value == null) {
                SharedPreferences prefs = getSharedPrefs(context);
                // contains is checked first so a stored value can be told apart from a missing
                // one. The fallback passed to the getter is not what callers get for a missing
                // key.
                if (!prefs.contains(key)) {
                    return defaultValue;
                }
                value = prefs.getString(key, null);
                mValues.put(key, value);
            }
            return value;
        }
    }

    /**
     * Sets the value for a String setting
     *
     * @param context that is used to store the setting on disk
     * @param key of the setting
     * @param value to set
     */
    public void setString(Context context, String key, String value) {
        synchronized (mValues) {
            // The cache is updated at once while apply writes to disk in the background, so reads
            // in this process see the new value immediately.
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            // Passing null removes the key from both cache and disk, so the next get returns the
            // caller's default.
            if (value != null) {
                mValues.put(key, value);
                prefsEditor.putString(key, value);
            } else {
                mValues.remove(key);
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Gets the value of an Long setting
     *
     * @param context that is used to read the setting from disk
     * @param key of the setting
     * @param defaultValue if the setting doesn't exist
     *
     * @return the value of the setting with the given key or the given defaultValue
     * if no value was found
     */
    public Long getLong(Context context, String key, Long defaultValue) {
        synchronized (mValues) {
            Long value = (Long)mValues.get(key);
            if (value == null) {
                SharedPreferences prefs = getSharedPrefs(context);
                if (!prefs.contains(key)) {
                    return defaultValue;
                }
                value = prefs.getLong(key, 0l);
                mValues.put(key, value);
            }
            return value;
        }
    }

    /**
     * Sets the value for an Long setting
     *
     * @param context that is used to store the setting on disk
     * @param key of the setting
     * @param value to set
     */
    public void setLong(Context context, String key, Long value) {
        synchronized (mValues) {
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            if (value != null) {
                mValues.put(key, value);
                prefsEditor.putLong(key, value);
            } else {
                mValues.remove(key);
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Gets the value of an Integer setting
     *
     * @param context that is used to read the setting from disk
     * @param key of the setting
     * @param defaultValue if the setting doesn't exist
     *
     * @return the value of the setting with the given key or the given defaultValue
     * if no value was found
     */
    public Integer getInt(Context context, String key, Integer defaultValue) {
        synchronized (mValues) {
            Integer value = (Integer)mValues.get(key);
            if (value == null) {
                SharedPreferences prefs = getSharedPrefs(context);
                if (!prefs.contains(key)) {
                    return defaultValue;
                }
                value = prefs.getInt(key, 0);
                mValues.put(key, value);
            }
            return value;
        }
    }

    /**
     * Sets the value for an Integer setting
     *
     * @param context that is used to store the setting on disk
     * @param key of the setting
     * @param value to set
     */
    public void setInt(Context context, String key, Integer value) {
        synchronized (mValues) {
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            if (value != null) {
                mValues.put(key, value);
                prefsEditor.putInt(key, value);
            } else {
                mValues.remove(key);
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Gets the value of an Float setting
     *
     * @param context that is used to read the setting from disk
     * @param key of the setting
     * @param defaultValue if the setting doesn't exist
     *
     * @return the value of the setting with the given key or the given defaultValue
     * if no value was found
     */
    public Float getFloat(Context context, String key, Float defaultValue) {
        synchronized (mValues) {
            Float value = (Float)mValues.get(key);
            if (value == null) {
                SharedPreferences prefs = getSharedPrefs(context);
                if (!prefs.contains(key)) {
                    return defaultValue;
                }
                value = prefs.getFloat(key, 0f);
                mValues.put(key, value);
            }
            return value;
        }
    }

    /**
     * Sets the value for a Float setting
     *
     * @param context that is used to store the setting on disk
     * @param key of the setting
     * @param value to set
     */
    public void setFloat(Context context, String key, Float value) {
        synchronized (mValues) {
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            if (value != null) {
                mValues.put(key, value);
                prefsEditor.putFloat(key, value);
            } else {
                mValues.remove(key);
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Gets the value of an Boolean setting
     *
     * @param context that is used to read the setting from disk
     * @param key of the setting
     * @param defaultValue if the setting doesn't exist
     *
     * @return the value of the setting with the given key or the given defaultValue
     * if no value was found
     */
    public Boolean getBool(Context context, String key, Boolean defaultValue) {
        synchronized (mValues) {
            Boolean value = (Boolean)mValues.get(key);
            if (value == null) {
                SharedPreferences prefs = getSharedPrefs(context);
                if (!prefs.contains(key)) {
                    return defaultValue;
                }
                value = prefs.getBoolean(key, false);
                mValues.put(key, value);
            }
            return value;
        }
    }

    /**
     * Sets the value for a Boolean setting
     *
     * @param context that is used to store the setting on disk
     * @param key of the setting
     * @param value to set
     */
    public void setBool(Context context, String key, Boolean value) {
        synchronized (mValues) {
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            if (value != null) {
                mValues.put(key, value);
                prefsEditor.putBoolean(key, value);
            } else {
                mValues.remove(key);
                prefsEditor.remove(key);
            }
            prefsEditor.apply();
        }
    }

    /**
     * Returns true, if the setting is present and false.
     */
    public boolean isExplicitlyFalse(Context context, String key) {
        // A null default is what separates an absent setting from an explicit false. b is unboxed
        // only after the null check.
        Boolean b = getBool(context, key, null);
        if (b != null && (!b)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true, if the setting is present and true.
     */
    public boolean isExplicitlyTrue(Context context, String key) {
        Boolean b = getBool(context, key, null);
        if (b != null && b) {
            return true;
        }
        return false;
    }

    /**
     * Removes all cached settings from the store.
     *
     * @param context that is used to remove the settings from disk.
     */
    public void clearSettingsStore(Context context) {
        synchronized (mValues) {
            SharedPreferences.Editor prefsEditor = getSharedPrefs(context).edit();
            // Only keys held in the cache are removed. Settings never read or written in this
            // process stay on disk.
            Set<String> keys = mValues.keySet();
            for (String key : keys) {
                prefsEditor.remove(key);
            }
            mValues.clear();
            prefsEditor.apply();
        }
    }

    public void registerListener(Context context, Listener listener) {
        synchronized (mListeners) {
            // Registers with SharedPreferences only while at least one listener exists: the first
            // add registers and removing the last unregisters. SharedPreferences keeps change
            // listeners only weakly, and this singleton stays reachable, so the registration is
            // not lost.
            if (mListeners.isEmpty()) {
                getSharedPrefs(context).registerOnSharedPreferenceChangeListener(this);
            }
            mListeners.add(listener);
        }
    }

    public void unregisterListener(Context context, Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
            if (mListeners.isEmpty()) {
                getSharedPrefs(context).unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        synchronized (mListeners) {
            // Listeners run with mListeners locked. Registering or unregistering from inside
            // onSettingsChanged changes the list during this loop and throws
            // ConcurrentModificationException.
            for (Listener listener : mListeners) {
                listener.onSettingsChanged(key);
            }
        }
    }

    private SharedPreferences getSharedPrefs(Context context) {
        // All setting types share the private file "app_settings", so one key holds only one value
        // whatever its type.
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }
}
