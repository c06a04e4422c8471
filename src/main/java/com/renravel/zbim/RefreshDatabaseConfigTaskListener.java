/*
 * Receives one result per refresh: the verified metadata and raw nonce, or the service's user
 * message.
 */
package com.renravel.zbim;

import java.util.Map;

interface RefreshDatabaseConfigTaskListener {
    void onFailureRefreshDatabaseConfig(String errorMessageForUser);
    void onSuccessRefreshDatabaseConfig(Map<String, String> databaseConfig, byte[] nonce);
}
