/*
 * Keeps the library's configuration in one Properties table that every instance shares, and a
 * SharedPreferences store named after the package. The table is filled from a properties file,
 * preferring a copy in the app's files directory over the bundled asset, and can then be overlaid
 * at runtime. Preference getters look in SharedPreferences first, then the property table, then
 * the caller's default. It also signs the test-database URL, checksum and a nonce with a test-mode
 * RSA key for test mode, and reports build version numbers as strings.
 */
package com.renravel.zbim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.renravel.zbim.exceptions.CryptoOperationFailureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* This is the configuration manager class
* */
class ConfigManager implements ConfigKeys
{
    private static final Logger         logger      = LoggerFactory.getLogger(ConfigManager.class);
    private static final String         CHARSET_UTF_8 = "UTF-8";

    /**
     * Used to reach the files directory, the assets, the local broadcast manager and the test-mode
     * private key.
     */
    private Context                     context;

    /**
     * Static, so every ConfigManager reads and writes the same table. Only the first constructor
     * creates it, and values loaded or set through one instance are seen by all later ones.
     */
    private static Properties           properties;
    /**
     * Opened once, with the Context passed to the first constructor. Later instances reuse it.
     */
    private static SharedPreferences    preferences;

    public ConfigManager(final Context context)
    {
        this.context = context;

        if (ConfigManager.properties == null)
        {
            ConfigManager.properties = new Properties();
        }

        if (ConfigManager.preferences == null)
        {
            ConfigManager.preferences = context.getSharedPreferences("com.renravel.zbim", Context.MODE_PRIVATE);
        }
    }

    /**
     * Loads the default file name. See the overload for how the files-directory copy and the asset
     * are chosen.
     */
    public void loadConfig() throws IOException
    {
        loadConfig("zbimconfig.properties");
    }

    //Allow overrides: a config file in the files dir takes precedence over the bundled asset
    protected void loadConfig(final String configFileName) throws IOException
    {
        // Opening and reading share one try, so a missing asset, a read error or a failing close
        // all reach the same catch.
        try
        {
            InputStream istream;
            // The override is looked for under the fixed default name, whatever configFileName
            // holds. The argument only picks which asset is opened when no override exists.
            final File file = new File(context.getFilesDir() + "/zbimconfig.properties");

            if (file.exists() == true)
            {
                istream = new FileInputStream(file.getPath());
            }
            else
            {
                final AssetManager assetManager = this.context.getAssets();
                istream = assetManager.open(configFileName);
            }

            try
            {
                // load adds to the existing table: keys in the file replace equal keys, and other
                // keys already present stay.
                ConfigManager.properties.load(istream);
            }
            finally
            {
                // Closes the stream even when load throws. An IOException from close is handled by
                // the outer catch.
                istream.close();
            }
        }
        catch (IOException ex)
        {
            logger.error("{}Failed opening config file: {}. Error: {}", "com.renravel.zbim.public_log", configFileName, ex.toString());

            // After any failure the whole table is emptied, including values from earlier loads or
            // overlays, so getters fall back to the callers' defaults.
            ConfigManager.properties.clear();

            // Debug builds rethrow the error. Release builds carry on with the empty table.
            if (BuildConfig.DEBUG == true)
            {
                throw ex;
            }
        }
    }

    /**
     * Overlays the given properties onto the shared table. Keys in newProperties replace equal
     * keys, and all other keys stay as they were.
     */
    protected void loadConfigFromProperties(final Properties newProperties)
    {
        dumpProperties("loadConfigFromProperties()  before");

        ConfigManager.properties.putAll(newProperties); //Go ahead and load the override properties

        dumpProperties("loadConfigFromProperties()  after");

        // Checked after the merge, so the key may come from this overlay or from an earlier load.
        // Any value, even an empty string, triggers the broadcast.
        if (ConfigManager.properties.get("testMetricsIntervalTime") != null)
        {
            // Let listeners know that test mode is on
            Intent specialIntent = new Intent("testModeOn");
            // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
            // process.
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(specialIntent);
        }
    }

    /**
     * Writes every key and value to the debug log in debug builds only. Each value's toString is
     * used, so enum values such as the color scheme print their names.
     */
    private void dumpProperties(final String action)
    {
        if (BuildConfig.DEBUG == true)
        {
            final StringBuilder sb = new StringBuilder();
            final Iterator<Object> itor = ConfigManager.properties.keySet().iterator();

            while (itor.hasNext())
            {
                final Object oKey       = itor.next();
                final Object oValue     = ConfigManager.properties.get(oKey);

                sb.append(MessageFormat.format("\tKey: {0}   Value: {1} \n", oKey.toString(), oValue.toString()));
            }

            logger.debug("{}...dumping properties:\n{}", action, sb.toString());
        }
    }

    /**
     * Returns the stored text, or defaultValue when the key is absent. A null key returns
     * defaultValue in release builds and throws in debug builds.
     */
    public String getStringProperty(final String key, final String defaultValue)
    {
        String value = defaultValue;

        if (key != null && ConfigManager.properties != null)
        {
            // Properties.getProperty treats a value that is not a String as absent. The color
            // scheme, stored as an enum, therefore reads as defaultValue here.
            value = ConfigManager.properties.getProperty(key, defaultValue);
        }
        else
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }

        return value;
    }

    /**
     * Changes only the in-memory table and is not persisted. Hashtable.put throws
     * NullPointerException for a null value.
     */
    public void setStringProperty(final String key, final String value)
    {
        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }
        else
        {
            ConfigManager.properties.put(key, value);
        }
    }

    /**
     * Lookup chain is preference, then property, then default. Example: "k" is not in preferences,
     * property "k" is "1", default "0"; the result is "1".
     */
    public String getStringPreference(final String key, final String defaultValue)
    {
        String value = defaultValue;

        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM ASSERT: null key not permitted");
            }
        }
        else
        {
            // The fallback argument is computed before getString runs. getStringProperty is
            // therefore always called, even when the preference exists.
            value = ConfigManager.preferences.getString(key, getStringProperty(key, defaultValue));
        }

        return value;
    }

    public void setStringPreference(final String key, final String value)
    {
        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }
        else
        {
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            ConfigManager.preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * The stored text goes through Boolean.parseBoolean, so only "true" in any letter case gives
     * true. "yes" or "1" give false. defaultValue must be non-null because its toString is taken
     * before the lookup.
     */
    public Boolean getBooleanProperty(final String key, final Boolean defaultValue)
    {
        Boolean value = defaultValue;

        if (key != null && ConfigManager.properties != null)
        {
            value = Boolean.parseBoolean(ConfigManager.properties.getProperty(key, defaultValue.toString()));
        }
        else
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }

        return value;
    }

    public void setBooleanProperty(final String key, final Boolean value)
    {
        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }
        else
        {
            // Stored as text so that getBooleanProperty can parse it back.
            ConfigManager.properties.put(key, value.toString());
        }
    }

    public Boolean getBooleanPreference(final String key, final Boolean defaultValue)
    {
        Boolean value = defaultValue;

        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM ASSERT: null key not permitted");
            }
        }
        else
        {
            // SharedPreferences.getBoolean throws ClassCastException if the key was stored under a
            // different type.
            value = ConfigManager.preferences.getBoolean(key, getBooleanProperty(key, defaultValue));
        }

        return value;
    }

    public void setBooleanPreference(final String key, final Boolean value)
    {
        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }
        else
        {
            ConfigManager.preferences.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Parses the stored text with Integer.parseInt. "42" gives 42, and text such as "10s" throws
     * NumberFormatException. defaultValue must be non-null for the same reason as in
     * getBooleanProperty.
     */
    public Integer getIntProperty(String key, final Integer defaultValue)
    {
        Integer value = defaultValue;

        if (key != null && ConfigManager.properties != null)
        {
            value = Integer.parseInt(ConfigManager.properties.getProperty(key, defaultValue.toString()));
        }
        else
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM_ASSERT: null key not permitted");
            }
        }

        return value;
    }

    public Integer getIntPreference(String key, final Integer defaultValue)
    {
        Integer value = defaultValue;

        if (key == null)
        {
            if (BuildConfig.DEBUG)
            {
                throw new IllegalArgumentException("ZBIM ASSERT: null key not permitted");
            }
        }
        else
        {
            // Same chain as the other preference getters: stored int, else parsed property, else
            // default.
            value = ConfigManager.preferences.getInt(key, getIntProperty(key, defaultValue));
        }

        return value;
    }

    /**
     * The version accessors turn build-time integer constants into decimal strings.
     */
    public String majorVersion()
    {
        return Integer.toString(BuildConfig.VER_MAJOR);
    }

    public String minorVersion()
    {
        return Integer.toString(BuildConfig.VER_MINOR);
    }

    public String revisionVersion()
    {
        return Integer.toString(BuildConfig.VER_REV);
    }

    public String buildNumber()
    {
        return Integer.toString(BuildConfig.VER_BUILD);
    }

    /**
     * Returns a map only when both testContentDBUrl and testContentDBChecksum are non-empty and
     * the nonce signature comes back with bytes. Otherwise it logs an error and returns null. The
     * map holds the raw url and checksum plus Base64 signatures under "urlDigest",
     * "checksumDigest" and "nonce".
     */
    @Nullable
    public Map<String,String> getTestDBConfigData()
    {
        String tmpTestDBUrl = getStringProperty("testContentDBUrl", null);
        Map<String,String> results = null; //Assume null

        if ((tmpTestDBUrl != null) && (!tmpTestDBUrl.isEmpty()))
        {
            byte[] byteURLForSigning = tmpTestDBUrl.getBytes(Charset.forName(CHARSET_UTF_8));
            byte[] signedURLDigest = getTestModeSHA256SignatureBytes(byteURLForSigning, this.context);

            String tmpTestDBChecksum = getStringProperty("testContentDBChecksum", null);
            if ((tmpTestDBChecksum != null) && (!tmpTestDBChecksum.isEmpty()))
            {
                byte[] byteChecksumForSigning = tmpTestDBChecksum.getBytes(Charset.forName(CHARSET_UTF_8));
                byte[] signedChecksumDigest = getTestModeSHA256SignatureBytes(byteChecksumForSigning, this.context);

                String nonce = "noncenoncenonce";
                // Starts as an empty array, so a digest failure leaves length zero, which the
                // check below treats the same as a null signature.
                byte[] signedNonceDigest = new byte[0];

                try
                {
                    // The nonce is hashed with SHA-256 before signing, and SHA256withRSA hashes
                    // its input again. The URL and checksum are signed directly as UTF-8 bytes.
                    byte[] nonceDigest = Utilities.getSHA256Digest(nonce.getBytes(Charset.forName(CHARSET_UTF_8)));
                    signedNonceDigest = getTestModeSHA256SignatureBytes(nonceDigest, this.context);
                }
                catch (CryptoOperationFailureException e)
                {
                    e.printStackTrace();
                }

                if ((signedNonceDigest != null) && (signedNonceDigest.length != 0))
                {
                    //Doing so, build up our results
                    String base64URLDigest = Base64.encodeToString(signedURLDigest, Base64.DEFAULT);
                    String base64ChecksumDigest = Base64.encodeToString(signedChecksumDigest, Base64.DEFAULT);
                    String base64NonceDigest = Base64.encodeToString(signedNonceDigest, Base64.DEFAULT);

                    // Base64.DEFAULT inserts line breaks in long output and ends with a newline,
                    // so each stored signature string carries that formatting.
                    results = new HashMap<String, String>();

                    results.put("url", tmpTestDBUrl);
                    results.put("urlDigest", base64URLDigest);
                    results.put("checksum", tmpTestDBChecksum);
                    results.put("checksumDigest", base64ChecksumDigest);
                    results.put("nonce", base64NonceDigest);
                }
                else
                {
                    logger.error("Unable to create a signedNonceDigesttestContentDBChecksum");
                }
            }
            else
            {
                logger.error("Missing test mode config entry for testContentDBChecksum");
            }
        }
        else
        {
            logger.error("Missing test mode config entry for testContentDBUrl");
        }

        return results;
    }

    /**
     * Loads the test-mode private key through Utilities, with the testKeyStorePath property or an
     * empty string when it is unset. It then signs the bytes with SHA256withRSA. It returns null,
     * after printing the stack trace, if loading the key or signing fails.
     */
    protected byte[] getTestModeSHA256SignatureBytes(byte[] byteDataToSign, Context context)
    {
        byte[] signatureData = null;
        String optionalPathToKeyStoreFile = getStringProperty("testKeyStorePath", "");

        PrivateKey privateKey;

        try
        {
            privateKey = Utilities.getTestModePrivateKey(context, optionalPathToKeyStoreFile);
        }
        catch (CryptoOperationFailureException e)
        {
            e.printStackTrace();
            return signatureData;
        }

        //So create our signature
        Signature signature = null;

        try
        {
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(byteDataToSign);
            signatureData = signature.sign();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            signatureData = null;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            signatureData = null;
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
            signatureData = null;
        }

        return signatureData;
    }

    /**
     * The scheme is stored in the table as an enum object, not as text, so it can only be read
     * here. Light is returned when no scheme has been set.
     */
    protected ZBiMColorScheme getColorScheme()
    {
        ZBiMColorScheme result = ZBiMColorScheme.Light;

        if (properties.containsKey("color_scheme"))
        {
            result = (ZBiMColorScheme) properties.get("color_scheme");
        }

        return result;
    }

    /**
     * Changes only the shared in-memory table, so the choice is lost on the next failed load.
     */
    protected void setColorScheme(final ZBiMColorScheme colorScheme)
    {
        properties.put("color_scheme", colorScheme);
    }
}
