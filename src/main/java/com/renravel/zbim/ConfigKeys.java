/*
 * Holds shared string constants: preference keys under one root name, the default properties file
 * name, digest algorithm names, and keys for credential, metrics, test and application settings.
 * Interface fields are implicitly public static final, so classes read them as constants or
 * implement the interface to use them unqualified.
 */
package com.renravel.zbim;

public interface ConfigKeys {

    // Shared Preference Keys
    String SHARED_PREFERENCE_ZBIM_ROOT = "com.renravel.zbim";
    /**
     * Each value is the stored key itself, so changing one leaves data saved under the old key
     * unreachable.
     */
    String SHARED_PREFERENCES_KEY_SDK_UUID = "sdkUUID";
    String SHARED_PREFERENCES_KEY_LAST_USED_TIMESTAMP = "lastUsedTimestamp";
    String SHARED_PREFERENCES_KEY_CHECKSUM = "dbChecksum";
    String SHARED_PREFERENCES_KEY_PRECACHED_DB_CHECKSUM = "preCachedDBChecksum";
    String SHARED_PREFERENCES_KEY_PILOT_PROGRAM_TOKEN = "pilotProgramToken";

    // Configuration file
    String DEFAULT_CONFIG_FILE_NAME = "zbimconfig.properties";

    String COLOR_SCHEME = "color_scheme";
    String PERMITTED_UPDATE_VALUES = "permitted_update_values";

    /**
     * Standard algorithm names as accepted by MessageDigest.getInstance.
     */
    String MESSAGE_DIGEST_ALGO_SHA256 = "SHA-256";

    String MESSAGE_DIGEST_ALGO_SHA1 = "SHA-1";

    // Keys
    String COGNITO_ACCOUNT_ID = "cognito_account_id";
    String COGNITO_ROLE_AUTHENTICATED = "cognito_role_authenticated";
    String COGNITO_POOL_ID = "cognito_pool_id";
    String COGNITO_ROLE_UNAUTHENTICATED = "cognito_role_unauthenticated";

    String METRICS_QUEUE_NAME = "metrics_queue_name";
    String METRICS_REGION_NAME = "metrics_region_name";

    // Test Configuration Keys
    String TEST_MODE_ON = "testModeOn";
    String TEST_METRICS_INTERVAL_TIME = "testMetricsIntervalTime";
    String TEST_CONTENT_DB_URL = "testContentDBUrl";
    String TEST_CONTENT_DB_CHECKSUM = "testContentDBChecksum";
    String TEST_KEY_STORE_URL = "testKeyStoreUrl";
    String TEST_KEY_STORE_PATH = "testKeyStorePath";

    // Application information
    String DB_SERVICE_URL = "dbServiceUrl";
    String APP_ID = "appID";
    String APP_INDEXING_ENABLED = "appIndexingEnabled";

    // Intent action constants
    String METRICS_INTERVAL_CHANGED_ACTION = "testModeOn";
}
