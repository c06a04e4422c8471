package com.renravel.zbim;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WhiteListManager class is responsible for registering and checking validating requests
 * against the published ones.
 *
 */
class WhitelistManager {

    //
    // CONSTANTS
    //
    static final String ZBIM_DB_SCHEME     = "zbimdb";     // 'Safe' scheme used by ZBI to publish to the Contenthub Database
    /**
     * Schemes are compared in lower case, so "ZZ" and "zz" are the same entry.
     */
    static final String ZBI_COMMAND_SCHEME = "zz";         // Scheme used by ZBi to publish to the Contenthub.

    //logger
    private static final Logger logger = LoggerFactory.getLogger(WhitelistManager.class);

    //
    // PROPERTIES
    //
    private HashSet<String> mSchemeWhitelist = new HashSet<String>();
    /**
     * Entries are stored lower-cased with Locale.ENGLISH, and every lookup lower-cases the same
     * way, so matching ignores case. The English locale keeps the mapping independent of the
     * device locale (for example Turkish dotted and dotless i).
     */
    private HashSet<String> mDomainWhitelist = new HashSet<String>();


    /**
     * Constructor
     */
    public WhitelistManager() {}


    /**
     *
     * @param scheme scheme to whitelist
     */
    protected void whitelistScheme(String scheme) {
        String m_dbgMsg;

        // A null or empty scheme throws in debug builds but is only logged in release builds,
        // where nothing is added.
        if (scheme == null || !(scheme.length() > 0)) {
            if ( BuildConfig.DEBUG ) {
                throw new IllegalArgumentException( "ZBIM_ASSERT: Cannot whitelist an undefined scheme." );
            } else {
                m_dbgMsg = "{}Attempting to whitelist an already whitelisted scheme: {}";
                logger.error(m_dbgMsg, "com.renravel.zbim.public_log", scheme);
            }
        } else {
            String lowerCaseScheme = scheme.toLowerCase(Locale.ENGLISH);
            // Duplicates are logged and ignored, so the set never changes for a repeat.
            if (mSchemeWhitelist.contains(lowerCaseScheme)) {
                m_dbgMsg = "Attempting to whitelist an already whitelisted scheme: {}";
                logger.warn(m_dbgMsg, scheme);
            } else {
                mSchemeWhitelist.add(lowerCaseScheme);
            }
        }

    }

    /**
     *
     * @param urlValue if value acts like a scheme
     * @return  boolean scheme acts like whitelisted ones
     */
    protected boolean isSchemeWhitelisted( String urlValue ) {
        boolean l_bValueToReturn = false;

        if ( urlValue != null && urlValue.length() > 0 ) {
            urlValue = urlValue.toLowerCase(Locale.ENGLISH);
            l_bValueToReturn = mSchemeWhitelist.contains( urlValue );
        } else {
            if ( BuildConfig.DEBUG ) {
                throw new IllegalArgumentException( "ZBIM_ASSERT: Cannot check if undefined scheme has been whitelisted." );
            } else {
                l_bValueToReturn = false;
            }
        }

        return l_bValueToReturn;

    }

    /**
     * Return if domain URL is whitelisted
     * @param url URL to check
     * @return If domain URL is whitelisted
     */
    protected boolean isDomainWhitelisted( URL url ) {
        String domain = url.getHost();

        return ( isDomainWhitelisted( domain ) );

    }

    /**
     * Add Domain name to whitelist
     * @param domain domain to add
     */
    protected void whitelistDomainName( String domain ) {
        if ( domain != null ) {
            // HashSet.add returns false for an existing entry, which is only logged.
            boolean success = mDomainWhitelist.add( domain.toLowerCase(Locale.ENGLISH) );
            if ( !success ) {
                logger.warn( "whitelistDomainName({}) already exists in whitelist", domain );
            }
        } else {
            logger.error( "whitelistDomainName(null) invalid parameter" );
        }

    }

    /**
     * Return if domain name is whitelisted
     * @param domain Domanin to check
     * @return Is domain whitelisted
     */
    protected boolean isDomainWhitelisted( String domain ) {
        boolean bValueToReturn = false;
        // Unlike the scheme check, null returns false in every build type, after logging.
        if ( domain != null ) {
            bValueToReturn = mDomainWhitelist.contains( domain.toLowerCase(Locale.ENGLISH) );
        } else {
            logger.error( "isDomainWhitelisted(null) invalid parameter" );
        }

        return bValueToReturn;
    }

}
