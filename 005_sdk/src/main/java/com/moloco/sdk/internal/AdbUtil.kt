package com.moloco.sdk.internal

import android.text.TextUtils

internal object AdbUtil {
    /**
     * Get the value for the given key.
     * @param key The system property key.
     * @return null if the key isn't found, its value is empty or it can't be read.
     */
    private fun getSystemProperty(key: String): String? {
        var ret: String? = null
        try {
            // SystemProperties isn't in the public SDK, so it is reached by reflection. Any
            // failure to find or call it is caught and gives null.
            ret = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
            if (TextUtils.isEmpty(ret)) {
                ret = null
            }
        } catch (e: Exception) {
            // DO NOTHING (EXPECTED)
        }
        return ret
    }

    /**
     * Reads the identified system property as a boolean.
     * @param key The key to lookup.
     * @return The Boolean interpretation of the system property value, false if it isn't set.
     */
    fun canShowLogs(key: String): Boolean {
        // A null value gives false. Only "true", in any letter case, gives true.
        return getSystemProperty(key).toBoolean()
    }
}
