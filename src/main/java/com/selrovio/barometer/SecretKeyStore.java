/*
 * Lazily created singleton that decodes five stored strings once, through the licensing library's
 * AES helper, and returns them by index.
 */
package com.selrovio.barometer;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.AESObfuscator;

public class SecretKeyStore
{
    private static final byte[] EMPTY_SALT = new byte[]{};
    private static SecretKeyStore instance;
    public static SecretKeyStore getInstance()
    {
        // The instance is created on the first call, inside a lock on the class.
        if(instance==null)
        {
            synchronized (SecretKeyStore.class)
            {
                if(instance==null)
                {
                    instance = new SecretKeyStore();
                }
            }
        }
        return instance;
    }

    private String[] keys = new String[5];
    private AESObfuscator obfuscator;

    private SecretKeyStore()
    {
        obfuscator = new AESObfuscator(EMPTY_SALT, "com.selrovio.barometer", "SECRET_KEYS");
        loadKeys();
    }

    /**
     * Each slot's index, as text, is passed as the key name for its decode. An exception stops the
     * remaining decodes, leaving those slots null, and is logged to Crashlytics and analytics.
     */
    private void loadKeys()
    {
        try
        {
            keys[0] = obfuscator.unobfuscate("", Integer.toString(0));
            keys[1] = obfuscator.unobfuscate("", Integer.toString(1));
            keys[2] = obfuscator.unobfuscate("", Integer.toString(2));
            keys[3] = obfuscator.unobfuscate("", Integer.toString(3));
            keys[4] = obfuscator.unobfuscate("", Integer.toString(4));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            BarometerApp.getInstance().logEvent("SecretKeys", "Unobfuscate_Fail");
        }
    }

    public String getKey(int code)
    {
        // Indices outside 0–4 return null, as do slots left empty by a failed load.
        if (code<0 || code>=5)
        {
            return null;
        }
        return keys[code];
    }
}
