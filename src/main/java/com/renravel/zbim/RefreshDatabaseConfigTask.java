/*
 * Refreshes the content bundle metadata on a background thread. When no dbChecksum preference
 * exists yet, it first copies a bundled pre-cached DB asset into place. It then builds a request
 * URL carrying an RSA-encrypted random nonce and client details, and fetches a JSON string map
 * over HTTPS. The server's signatures over the nonce, the DB URL and the DB checksum are checked
 * with the SDK public key. Service error codes in the response update the state manager instead.
 * Whitelisted keys from a verified map are saved as preferences. onPostExecute then hands either
 * the map and raw nonce (mNonce) or the service's user message to the listener.
 */
package com.renravel.zbim;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbim.exceptions.CryptoOperationFailureException;
import com.renravel.zbim.exceptions.InvalidPublicKeyException;
import com.renravel.zbi.ZBi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contacts the content bundle metadata service, downloads and verifies the metadata (URL and checksum of the
 * content bundle DB, signed by the server), and stores permitted configuration values as preferences.
 * Service errors are used to update the SDK state.
 */
class RefreshDatabaseConfigTask extends AsyncTask<URL, Integer, Boolean> {

    public static final String CHARSET_UTF_8 = "UTF-8";

    private static final Logger logger = LoggerFactory.getLogger(RefreshDatabaseConfigTask.class);

    /**
     * Query parameter names that getDBServiceURL appends for the location ID and the last known
     * coordinates.
     */
    private static final String DB_SERIVICE_QUERY_PARAM_LOCATION_ID = "loc_id";
    private static final String DB_SERIVICE_QUERY_PARAM_LATITUDE = "lat";
    private static final String DB_SERIVICE_QUERY_PARAM_LONGITUDE = "long";

    /**
     * Asset name of the database bundled with the app; copyPreCachedContentDB opens it twice, once
     * to hash it and once to copy it.
     */
    private static final String preCachedContentDBFileName = "contentDB.sqlite3";

    /**
     * Error codes known to be returned by the content bundle metadata service.
     */
    enum ZBiMDBServiceError {

        /**
         * These values are compared with the parsed errorCode string in
         * downloadAndVerifyDBMetadata; codes with no constant here change no state.
         */
        InvalidNonce(1),
        PilotProgram_AccessDenied(3);

        private int value;

        /**
         * Constructor of enumeration.
         *
         * @param value Numeric error code sent by the service.
         */
        ZBiMDBServiceError(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear scan over the constants; returns null for any unlisted code, e.g. 2, and callers
         * then treat it as an error without a state change.
         */
        public static ZBiMDBServiceError fromValue(int id) {
            for(ZBiMDBServiceError e : values()) {
                if (e.getValue() == id)
                    return e;
            }
            return null;
        }
    }

    private ZBiMInternal mZBiMInternal;
    private Context mContext;
    private ConfigManager configManager;

    private URL mDBServiceURL;
    /**
     * Metadata map set after a download with no errorCode; onPostExecute passes it on only when
     * doInBackground returns true.
     */
    private Map<String, String> mDatabaseConfig;
    /**
     * Raw nonce digest kept in the clear; its RSA-encrypted Base64 form is sent to the service,
     * and the server's signature over these bytes is checked.
     */
    private byte[] mNonce;

    /**
     * Set from the service's userMessage only when the response carries an errorCode; on every
     * other failure it stays null, so the listener can receive null.
     */
    private String mErrorMessageForUser;

    private RefreshDatabaseConfigTaskListener mRefreshDatabaseConfigTaskListener;

    /**
     * When true, configured test data replaces the network call and the nonce signature check is
     * skipped.
     */
    private final boolean mTestMode;

    public RefreshDatabaseConfigTask(ZBiMInternal zbim, RefreshDatabaseConfigTaskListener refreshDatabaseConfigTaskListener) {
        // zbim is checked first because getContext and getConfigManager are called on it before
        // the listener is checked.
        if (zbim == null) {
            throw new IllegalArgumentException("zbim parameter cannot be null");
        }

        mZBiMInternal = zbim;
        mContext = zbim.getContext();
        this.configManager = mZBiMInternal.getConfigManager();

        if (refreshDatabaseConfigTaskListener == null) {
            throw new IllegalArgumentException("refreshDatabaseConfigTaskListener parameter cannot be null.");
        }
        mRefreshDatabaseConfigTaskListener = refreshDatabaseConfigTaskListener;

        // Read from config properties, not preferences, once per task instance.
        mTestMode = configManager.getBooleanProperty("testModeOn", false);
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        Boolean success;

        // A missing dbChecksum preference means no DB has been recorded yet, so the bundled copy
        // is tried; copyPreCachedContentDB stores dbChecksum only after a full copy, so later runs
        // skip this.
        String existingDBChecksum = configManager.getStringPreference("dbChecksum", null);
        if (existingDBChecksum == null) {
            // SDK isn't initialized yet. Let's check if there's a pre-cached DB that we can copy in-place
            // for ContentManager to use (until such time as actual DB is downloaded and replaces it).
            copyPreCachedContentDB();
        }

        // Debug builds throw to surface a missing URL; release builds log it and report failure.
        if (urls == null || urls.length == 0) {
            logger.error("A URL (to DB service) must be passed as parameter.");
            if (BuildConfig.DEBUG) {
                throw new RuntimeException("ZBIM_ASSERT: URL params should never be null");
            }
            success = false;
            return success;
        } else if (urls.length > 1) {
            logger.warn("More than one URL (to DB service) passed as parameter. Picking up first and ignoring the rest.");
        }

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.getActiveNetworkInfo();

        // Only the first URL is used; downloadDBMetadata and getDBServiceURL read it from this
        // field.
        mDBServiceURL = urls[0];

        StateManager stateManager = mZBiMInternal.getStateManager();
        // The refresh is refused while the state manager reports only Disabled; debug builds throw
        // instead of returning false.
        if (stateManager.containsOnly(ZBiMState.Disabled)) {
            logger.error("Cannot check for new content bundle metadata when SDK is in a disabled state.");
            if (BuildConfig.DEBUG) {
                throw new RuntimeException("ZBIM_ASSERT: Cannot check for new content bundle metadata when SDK is in a disabled state.");
            }
            success = false;
            return success;
        }

        // Null covers network, parse, key and crypto failures, a non-200 status, and any response
        // with an errorCode (after whatever state change that code triggers).
        Map<String, String> dbMetadata = downloadAndVerifyDBMetadata();
        if (dbMetadata == null) {
            success = false;
            return success;
        }
        mDatabaseConfig = dbMetadata;

        try {
            // One key verifies all three signatures; an InvalidPublicKeyException raised anywhere
            // in this block ends in the catch below.
            PublicKey publicKey = mZBiMInternal.getPublicKey();
            if (publicKey == null) {
                logger.error("Failed validting DB metadata, because public key could not be loaded.");
                success = false;
                return success;
            }

            boolean verifiedSignature;
            // Test mode skips only the nonce check; the URL and checksum signatures below are
            // still verified.
            if (mTestMode) {
                verifiedSignature = true;
            } else {
                String rawNonce = dbMetadata.get("nonce");
                if (rawNonce == null || rawNonce.isEmpty()) {
                    success = false;
                    return success;
                }
                // The server returns a Base64 signature over the raw nonce. Verifying it against
                // mNonce, the value sent in this request's URL, makes a response signed for any
                // other nonce fail.
                byte[] nonceDigest = Base64.decode(rawNonce, Base64.DEFAULT);
                verifiedSignature = Utilities.verifySignature(mNonce, nonceDigest, publicKey);
            }
            if (!verifiedSignature) {
                logger.error("Integrity check for nonce failed.");
                success = false;
                return success;
            }

            // Verify DB download URL address.
            String urlAddress = dbMetadata.get("url");
            if (urlAddress == null || urlAddress.isEmpty()) {
                logger.error("URL address to DB file is undefined.");
                success = false;
                return success;
            }
            // Only well-formedness is checked; the URL object is discarded, and the string itself
            // is what gets signature-checked and possibly stored.
            try {
                new URL(urlAddress);
            } catch (MalformedURLException ex) {
                logger.error("DB service returned malformed URL: {}. Error message: {}", urlAddress, ex.getMessage());
                success = false;
                return success;
            }
            // Each signed field follows one pattern: Base64-decode its digest, then verify that
            // digest over the UTF-8 bytes of the plain value with the public key.
            String rawURLAddressDigest = dbMetadata.get("urlDigest");
            byte[] urlAddressDigest = null;
            if (rawURLAddressDigest != null && !rawURLAddressDigest.isEmpty()) {
                urlAddressDigest = Base64.decode(rawURLAddressDigest, Base64.DEFAULT);
            }
            // Null here means the digest field was absent or empty.
            if (urlAddressDigest == null) {
                logger.error("URL address digest undefined or not properly encoded: {}", rawURLAddressDigest);
                success = false;
                return success;
            }
            if (!Utilities.verifySignature(urlAddress.getBytes(Charset.forName("UTF-8")), urlAddressDigest, publicKey)) {
                logger.error("Integrity check for DB URL failed.");
                success = false;
                return success;
            }

            // Verify DB checksum.
            String rawDBChecksumDigest = dbMetadata.get("checksumDigest");
            byte[] dbChecksumDigest = null;
            if (rawDBChecksumDigest != null && !rawDBChecksumDigest.isEmpty()) {
                dbChecksumDigest = Base64.decode(rawDBChecksumDigest, Base64.DEFAULT);
            }
            if (dbChecksumDigest == null) {
                logger.error("DB checksum digest undefined or not properly encoded: {}", rawDBChecksumDigest);
                success = false;
                return success;
            }
            // Both the checksum and its digest must be present and non-empty before the signature
            // is verified.
            String newDBChecksum = dbMetadata.get("checksum");
            if (newDBChecksum == null || newDBChecksum.isEmpty()) {
                logger.error("DB checksum is undefined.");
                success = false;
                return success;
            }
            if (!Utilities.verifySignature(newDBChecksum.getBytes(Charset.forName("UTF-8")), dbChecksumDigest, publicKey)) {
                logger.error("Integrity check for DB checksum failed.");
                success = false;
                return success;
            }
        } catch (InvalidPublicKeyException ex) {
            logger.error("Failed DB metadata integrity check due to missing or invalid public key: {}", ex.getMessage());
            success = false;
            return success;
        } catch (SignatureException ex) {
            logger.error("Failed DB metadata integrity check:  {}", ex.getMessage());
            success = false;
            return success;
        } catch (InvalidKeyException ex) {
            logger.error("Failed DB metadata integrity check:  {}", ex.getMessage());
            success = false;
            return success;
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Failed DB metadata integrity check:  {}", ex.getMessage());
            success = false;
            return success;
        }

        // Comma-separated whitelist of metadata keys. For example, "url, checksum" splits and
        // trims to url and checksum, and each key present in the map is saved as a string
        // preference under the same name. Absent keys are ignored, and a missing or empty property
        // saves nothing.
        String permittedUpdates = configManager.getStringProperty("permitted_update_values", null);
        if (permittedUpdates != null && permittedUpdates.isEmpty() == false) {
            String[] values = permittedUpdates.split(",");
            for (String s: values) {
                s = s.trim();
                if (dbMetadata.containsKey(s)) {
                    String value = dbMetadata.get(s);
                    configManager.setStringPreference(s, value);
                }
            }
            if (values.length > 0) {

            }
        }

        success = true;
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            mRefreshDatabaseConfigTaskListener.onSuccessRefreshDatabaseConfig(mDatabaseConfig, mNonce);
        } else {
            mRefreshDatabaseConfigTaskListener.onFailureRefreshDatabaseConfig(mErrorMessageForUser);
        }
    }

    /**
     * 1. Downloads DB metadata
     * 2. On a service error, we update SDK state and return null.
     * 3. On success, return DB metadata (also known as database config)
     * @return Null when there's a download or service error, metadata information otherwise.
     */
    private @Nullable Map<String, String> downloadAndVerifyDBMetadata() {
        Map<String, String> dbMetadata;
        StateManager stateManager = mZBiMInternal.getStateManager();

        // Every exception from the download is logged and turned into a null result, so the caller
        // sees a single failure signal.
        try {
            dbMetadata = downloadDBMetadata();
            if (dbMetadata == null) {
                return dbMetadata;
            }
        } catch (IOException ex) {
            logger.error("Request to download DB metadata failed. Exception message: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        } catch (JsonIOException ex) {
            logger.error("Failed reading JSON (sent by DB service). Exception message: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        } catch (JsonSyntaxException ex) {
            logger.error("Failed parsing JSON (sent by DB service). Exception message: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        } catch (UnsupportedOperationException ex) {
            logger.error("Failed downloading DB metadata: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        } catch (InvalidPublicKeyException ex) {
            logger.error("Failed downloading DB metadata, due to missing or invalid public key: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        } catch (CryptoOperationFailureException ex) {
            logger.error("Failed downloading DB metadata, due to cryptographic operation failure: {}", ex.getMessage());
            dbMetadata = null;
            return dbMetadata;
        }
        // A response carrying errorCode is a service error rather than metadata; its user message
        // is kept for the listener, and null is returned whatever the code is.
        String errorCode = dbMetadata.get("errorCode");
        if (errorCode != null) {
            String errorMessage = dbMetadata.get("errorMessage");
            mErrorMessageForUser = dbMetadata.get("userMessage");
            logger.error("DB Metadata error: {} -- Code: {}", errorMessage, errorCode);

            // For example, errorCode "3" maps to PilotProgram_AccessDenied, "1" maps to
            // InvalidNonce, and any other number maps to null and leaves state unchanged.
            ZBiMDBServiceError serviceErrorCode = ZBiMDBServiceError.fromValue(Integer.valueOf(errorCode));
            if (serviceErrorCode != null) {
                // A denial after PilotProgramEntered clears that flag before setting
                // PilotProgramRemoved; a denial without it sets PilotProgramDisallowed instead.
                if (serviceErrorCode == ZBiMDBServiceError.PilotProgram_AccessDenied && stateManager.hasSet(ZBiMState.PilotProgramEntered)) {
                    stateManager.reset(ZBiMState.PilotProgramEntered);
                    stateManager.set(ZBiMState.PilotProgramRemoved);
                } else if (serviceErrorCode == ZBiMDBServiceError.PilotProgram_AccessDenied) {
                    // Access to the pilot program was denied before it was entered.
                    stateManager.set(ZBiMState.PilotProgramDisallowed);
                } else if (serviceErrorCode == ZBiMDBServiceError.InvalidNonce) {
                    // Puts the SDK into Disabled, which doInBackground's state check consults
                    // before later refreshes. A lockdown metric is then reported with the active
                    // user, user session and SDK session IDs.
                    stateManager.set(ZBiMState.Disabled);

                    HashMap<String, Object> metricAttributes = new HashMap<>();
                    metricAttributes.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
                    metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
                    metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
                    mZBiMInternal.getMetricsManager().reportMetric("lockdown_state_entered", metricAttributes);
                }
            }
            dbMetadata = null;
        }

        return dbMetadata;
    }

    /**
     * Connect to DB service to download DB metadata.
     * @return Database metadata, null when the service responds with an HTTP status other than 200.
     * @throws IOException
     */
    protected @Nullable Map<String, String> downloadDBMetadata() throws IOException, JsonIOException, JsonSyntaxException, UnsupportedOperationException, InvalidPublicKeyException, CryptoOperationFailureException {
        // Both guards throw UnsupportedOperationException, which downloadAndVerifyDBMetadata turns
        // into null; the https check applies in test mode too.
        if (mDBServiceURL == null) {
            throw new UnsupportedOperationException("Cannot download DB metadata when URL to DB service is not defined.");
        }

        if (!mDBServiceURL.getProtocol().equalsIgnoreCase("https")) {
            throw new UnsupportedOperationException("DB metadata must be downloaded over HTTPs connection.");
        }

        HttpURLConnection urlConnection = null;

        // Creating mNonce before the branch gives test mode a nonce to hand the listener. On the
        // network path, getDBServiceURL generates again and replaces mNonce with the value
        // actually sent.
        generateNonce();

        if (mTestMode) {
            // Test mode returns configured test data in place of the service response, and no
            // connection is opened.
            return mZBiMInternal.getConfigManager().getTestDBConfigData();
        } else {

            URL url = getDBServiceURL();

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream httpInputStream = new BufferedInputStream(urlConnection.getInputStream());

                int responseCode;
                // Any status other than 200 yields null without parsing the body.
                if ((responseCode = urlConnection.getResponseCode()) != 200) {
                    logger.error("Request to download DB metadata failed with HTTP status code: {}", responseCode);
                    return null;
                }

                InputStreamReader r = new InputStreamReader(httpInputStream);
                // The anonymous TypeToken subclass captures the generic type, so Gson parses the
                // JSON object into a string-to-string map.
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> map = ZBi.Gson_Parser.fromJson(r, type);
                logger.trace("DB service returned JSON (deserialized: {}", map);

                return map;

            } finally {
                // Runs on every exit, including the non-200 return and thrown exceptions, so the
                // connection is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Starts from the configured service URL. The nonce is always added; the pilot token, SDK
     * UUID, last-used timestamp, coordinates and location ID are added only when available and
     * non-empty. The major, minor and patch versions are always appended last.
     */
    private URL getDBServiceURL() throws MalformedURLException, UnsupportedEncodingException, InvalidPublicKeyException, CryptoOperationFailureException {
        // This second generateNonce call leaves mNonce holding the bytes whose encrypted form goes
        // into this URL and whose signature doInBackground later checks.
        final String nonce = generateNonce();

        Uri.Builder constructedUri = Uri
                .parse(mDBServiceURL.toString())
                .buildUpon();

        constructedUri.appendQueryParameter("nonce", nonce);

        // A stored pilot program token is passed as server_nonce.
        String pilotProgramToken = Utilities.readFromSharedPreferences(mContext, "pilotProgramToken");
        if (pilotProgramToken != null && pilotProgramToken.isEmpty() == false) {
            constructedUri.appendQueryParameter("server_nonce", pilotProgramToken);
            logger.debug("Adding server_nonce to the DB Service URL. We must be part of a pilot program.");
        }

        String clientSDKUUID = Utilities.readFromSharedPreferences(mContext, "sdkUUID");
        if (clientSDKUUID != null && !clientSDKUUID.isEmpty()) {
            constructedUri.appendQueryParameter("sdk_uuid", clientSDKUUID);
        }

        String lastUsedTimestamp = Utilities.readFromSharedPreferences(mContext, "lastUsedTimestamp");
        if (lastUsedTimestamp != null && !lastUsedTimestamp.isEmpty()) {
            constructedUri.appendQueryParameter("lastused_timestamp", lastUsedTimestamp);
        }

        // Coordinates are sent only if some provider has a cached fix; no fresh location is
        // requested.
        Location location = getLastKnownLocation();
        if (location != null) {
            constructedUri.appendQueryParameter(DB_SERIVICE_QUERY_PARAM_LATITUDE, String.valueOf(location.getLatitude()));
            constructedUri.appendQueryParameter(DB_SERIVICE_QUERY_PARAM_LONGITUDE, String.valueOf(location.getLongitude()));
        }

        String locationID = mZBiMInternal.getLocationID();
        if (locationID != null && !locationID.isEmpty()) {
            constructedUri.appendQueryParameter(DB_SERIVICE_QUERY_PARAM_LOCATION_ID, locationID);
        }

        // appendQueryParameter percent-encodes each version value.
        constructedUri.appendQueryParameter("major", mZBiMInternal.getConfigManager().majorVersion());
        constructedUri.appendQueryParameter("minor", mZBiMInternal.getConfigManager().minorVersion());
        constructedUri.appendQueryParameter("patch", mZBiMInternal.getConfigManager().revisionVersion());

        URL url = new URL(constructedUri.build().toString());
        logger.debug("Constructed DB Service URL: {}", url);

        return url;
    }

    /**
     * A SecureRandom long is turned into decimal text and hashed to form mNonce. That digest is
     * then RSA-encrypted with the SDK public key and Base64-encoded for the query. Only the holder
     * of the matching private key can recover the raw bytes and sign them.
     */
    @NonNull
    private String generateNonce() throws InvalidPublicKeyException, CryptoOperationFailureException {
        Random randomNumberGenerator = new SecureRandom();
        mNonce = Utilities.getSHA256Digest(String.valueOf(randomNumberGenerator.nextLong()).getBytes(Charset.forName("UTF-8")));
        return Base64.encodeToString(Utilities.rsaEncrypt(mNonce, mZBiMInternal.getPublicKey()), Base64.DEFAULT);
    }

    /**
     * The asset's SHA-1 checksum names the destination file. A missing asset
     * (FileNotFoundException) returns silently, while other failures log and return without
     * touching preferences or state.
     */
    private void copyPreCachedContentDB() {
        String checksum;
        String dbFullPath;

        AssetManager assetManager = mContext.getAssets();
        try {
            checksum = Utilities.bytesToString(Utilities.getHashForFile(assetManager.open(preCachedContentDBFileName), "SHA-1"));
            String dbFilename = Utilities.generateDBFilenameFromChecksum(checksum);
            dbFullPath = Utilities.generateDBFullPathFromFilename(mContext, dbFilename);

        } catch (NoSuchAlgorithmException ex) {
            logger.error("Failed calculating checksum for pre-cached DB: " + ex.getMessage());
            return;
        } catch (FileNotFoundException ex) {
            // No DB cached with SDK. Return.
            return;
        } catch (IOException ex) {
            logger.error("Failed preparing pre-cached DB for copying: " + ex.getMessage());
            return;
        }
        // createNewFile does nothing if the file already exists, and FileOutputStream then
        // truncates it, so an earlier copy with the same checksum is overwritten.
        try {
            File destinationFile = new File(dbFullPath);
            destinationFile.createNewFile();
            InputStream inputStream = assetManager.open(preCachedContentDBFileName);
            OutputStream outputStream = new FileOutputStream(destinationFile);

            try {
                copyFile(inputStream, outputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException ex) {
            logger.error("Failed copying pre-cached DB in place for ContentManager to use: " + ex.getMessage());
            return;
        }

        // Reached only after a complete copy, so a failed copy leaves dbChecksum unset and the
        // next run tries again.
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        keyValuePairs.put("dbChecksum", checksum);
        // Also remember the checksum of the pre-cached DB.
        keyValuePairs.put("preCachedDBChecksum", checksum);

        Utilities.storeInSharedPreferences(mContext, keyValuePairs);

        logger.info("Found a pre-cached DB and copied it in place for ContentManager to use.");
        // Ready is set before the metadata refresh continues, so the copied DB is usable even if
        // the download fails.
        mZBiMInternal.getStateManager().set(ZBiMState.Ready);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read, so a short
     * final chunk is not padded. The caller closes both streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Scans every provider for its cached fix and keeps one only if it is both newer and more
     * accurate (a smaller accuracy radius) than the best so far. Example: fixes (time 100,
     * accuracy 50) then (time 200, accuracy 80) keep the first, since the second is newer but less
     * accurate. Providers that throw SecurityException are skipped, so without permission the
     * result is null.
     */
    private Location getLastKnownLocation() {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider: matchingProviders) {
            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException ex) {
                // No permission to query location data.
                logger.debug("No permission to query location data for provider: {}", provider);
            }

            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                if (time > bestTime && accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
        }

        return bestResult;
    }
}
