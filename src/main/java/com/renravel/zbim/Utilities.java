package com.renravel.zbim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.renravel.zbim.exceptions.CryptoOperationFailureException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Utilities implements ConfigKeys {

    /**
     * File name used both in the assets and in the files directory lookups.
     */
    public static final String TESTMODE_KEYSTORE = "testModeKeystore.p12";
    public static final String PUBLIC_KEY_DER = "pubkey.der";
    public static final String TESTMODE_ALIAS = "testmode_key";
    /**
     * Used as both the key store password and the key entry password.
     */
    public static final String TESTMODE_PASS = "testmode";
    private static final Logger logger = LoggerFactory.getLogger(Utilities.class);

    // Database
    protected static boolean isValidDB(String dbFullPath, String checksum)
            throws IllegalArgumentException, NoSuchAlgorithmException, FileNotFoundException, IOException {
        final byte[] fileDigest;

        fileDigest = getHashForFile(dbFullPath, "SHA-1");

        // Check for validity
        return checksum.equalsIgnoreCase(bytesToString(fileDigest));
    }

    /**
     * Generates a DB filename by bypassing the call to {@link #generateDBFullPathFromFilename(Context, String)}
     * and directly adding the DB extension (.db)
     *
     * @param targetChecksum the checksum value required
     * @return the filename
     */
    protected static String generateDBFilenameFromChecksum(String targetChecksum) {
        // The checksum itself becomes the name. For example, "AB12" becomes "AB12.db".
        return targetChecksum + ".db";
    }

    /**
     * Returns the DB storage full path for a given DB filename.
     *
     * @param context  the app context used to get the files directory
     * @param filename the filename for which the full path is needed
     * @return the full path including the filename
     */
    protected static String generateDBFullPathFromFilename(Context context, String filename) {
        String fullPath;

        // Joins the app-private files directory and the name with "/". For example, "AB12.db"
        // becomes "<filesDir>/AB12.db".
        fullPath = context.getFilesDir() + "/" + filename;

        return fullPath;
    }

    protected static String generateDBFullPathFromChecksum(Context context, String targetChecksum) {
        String requiredDBFilename;
        String requiredDBFullPath;

        // Generate filename
        requiredDBFilename = generateDBFilenameFromChecksum(targetChecksum);

        // Generate full path
        requiredDBFullPath = generateDBFullPathFromFilename(context, requiredDBFilename);

        return requiredDBFullPath;
    }

    protected static String getCurrentDBFullPath(Context context) {
        String storedChecksum;
        String checksumBasedFullPath;
        String retvalFullPath = null;
        String checksumBasedFilename;

        // Get current checksum stored in app's shared preferences
        storedChecksum = readFromSharedPreferences(context, "dbChecksum");

        // Generate filename and full path
        if (storedChecksum != null) {
            checksumBasedFilename = generateDBFilenameFromChecksum(storedChecksum);
        } else {
            checksumBasedFilename = null;
        }
        if (checksumBasedFilename != null) {
            checksumBasedFullPath = generateDBFullPathFromFilename(context, checksumBasedFilename);
        } else {
            checksumBasedFullPath = null;
        }

        retvalFullPath = checksumBasedFullPath;

        // Return the naive full path (hence, without checking for actual existence on disk)
        return retvalFullPath;
    }


    // SharedPreferences
    protected static void storeInSharedPreferences(Context context, HashMap<String, String> keyValuePairs) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // All helpers share one private preferences file under the same name, so keys written here
        // are read and removed by the methods below.
        prefs = context.getSharedPreferences("com.renravel.zbim", 0);
        editor = prefs.edit();

        for (String key : keyValuePairs.keySet()) {
            editor.putString(key, keyValuePairs.get(key));
        }

        // All pairs are written in one commit, which writes them together before returning.
        editor.commit();
    }

    protected static void storeInSharedPreferences(Context context, String key, String value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = context.getSharedPreferences("com.renravel.zbim", 0);
        editor = prefs.edit();

        editor.putString(key, value);
        editor.commit();
    }

    protected static String readFromSharedPreferences(Context context, String name) {
        SharedPreferences prefs;
        String retval;

        prefs = context.getSharedPreferences("com.renravel.zbim", 0);
        // Returns null when the key is absent.
        retval = prefs.getString(name, null);

        return retval;
    }

    public static void removeFromSharedPreferences(Context context, String name) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = context.getSharedPreferences("com.renravel.zbim", 0);
        editor = prefs.edit();

        editor.remove(name);
        editor.commit();
    }

    protected static Map<String, ?> getAllFromSharedPreferences(Context context) {
        SharedPreferences prefs;
        Map<String, ?> retval;

        prefs = context.getSharedPreferences("com.renravel.zbim", 0);
        retval = prefs.getAll();

        return retval;
    }

    // File access and modification
    protected static boolean deleteFile(String fullPath) {
        File file;
        boolean retval = false;

        // Generate file object for deletion and delete it
        file = new File(fullPath);
        // Returns false when the file does not exist or cannot be deleted.
        retval = file.delete();

        return retval;
    }

    protected static boolean existsFile(String fullPath) {
        boolean exists = true;

        // Check whether the file exists on disk
        exists = new File(fullPath).exists();

        return exists;
    }

    // General (cryptographic, conversion, etc.) helper functions (some public, some not).
    protected static long safeMultiply(long left, long right,
                                       boolean dontThrowOverflowException) throws ArithmeticException {
        long safeValue = 0;
        boolean overflowOccurred = false;

        if (right > 0) {
            // Overflow is detected by dividing instead of multiplying, so the test itself cannot
            // overflow. For example, with right = 2 the limit is Long.MAX_VALUE / 2 =
            // 4611686018427387903, so left = 4611686018427387904 is reported as an overflow and
            // clamps to Long.MAX_VALUE.
            if (left > (Long.MAX_VALUE / right)) {
                overflowOccurred = true;
                safeValue = Long.MAX_VALUE;
            } else if (left < (Long.MIN_VALUE / right)) {
                overflowOccurred = true;
                safeValue = Long.MIN_VALUE;
            }
        } else if (right < -1) {
            // Dividing by a negative right flips the bounds, so a large positive left gives a
            // product below Long.MIN_VALUE. For example, with right = -2 the limit is
            // Long.MIN_VALUE / -2 = 4611686018427387904, and any larger left clamps to
            // Long.MIN_VALUE.
            if (left > (Long.MIN_VALUE / right)) {
                overflowOccurred = true;
                safeValue = Long.MIN_VALUE;
            } else if (left < (Long.MAX_VALUE / right)) {
                overflowOccurred = true;
                safeValue = Long.MAX_VALUE;
            }
        } else if (right == -1) {
            // Long.MIN_VALUE * -1 is the only overflow for right == -1, because -Long.MIN_VALUE
            // cannot be held in a long. It is handled apart from the right < -1 branch because
            // Long.MIN_VALUE / -1 itself overflows. A right of 0 falls through and gives 0.
            if (left == Long.MIN_VALUE) {
                overflowOccurred = true;
                safeValue = Long.MAX_VALUE;
            }
        }

        // Safe way or unsafe way
        if (overflowOccurred) {
            // When the flag is true, an overflow returns the clamped bound instead of throwing, so
            // callers get a saturated value rather than a wrapped one.
            if (!dontThrowOverflowException) {
                throw new ArithmeticException("Encountered an overflow/underflow when evaluating: " + left +
                        " * " + right);
            }
        } else {
            // Calculate value
            safeValue = left * right;
        }


        return safeValue;
    }

    protected static byte[] getHash(byte[] arrayToHash, String hashAlgorithmName)
            throws CryptoOperationFailureException, IllegalArgumentException {
        byte[] retval;
        MessageDigest messageDigest;
        Exception exceptionToWrap = null;

        // Argument sanity checks
        if (arrayToHash == null) {
            throw new IllegalArgumentException("ZBIM_ASSERT: Data to calculate hash for cannot be null.");
        }
        if (hashAlgorithmName == null) {
            throw new IllegalArgumentException("ZBIM_ASSERT: Hashing algorithm name must be defined.");
        }

        try {
            // Create a message digest
            messageDigest = MessageDigest.getInstance(hashAlgorithmName);
        } catch (NoSuchAlgorithmException ex) {
            // Exception will be thrown below.
            messageDigest = null;
            exceptionToWrap = ex;
        }
        // An unknown algorithm name is reported as CryptoOperationFailureException wrapping the
        // original NoSuchAlgorithmException.
        if (exceptionToWrap != null) {
            throw new CryptoOperationFailureException("Failed getting hash.", exceptionToWrap);
        }

        // Reset the digest
        messageDigest.reset();

        // Hash the provided data
        retval = messageDigest.digest(arrayToHash);

        return retval;
    }

    protected static byte[] getHashForFile(String file, String hashAlgorithmName)
            throws NoSuchAlgorithmException, FileNotFoundException, IOException {
        byte[] retval;

        // Argument sanity checks
        if (file == null) {
            throw new IllegalArgumentException("ZBIM_ASSERT: Name of file to calculate hash for cannot be null.");
        }

        // Create a file stream for the file in question and pass it to the method receiving a stream
        // (and return the value thereof)
        FileInputStream fis = new FileInputStream(file);
        retval = getHashForFile(fis, hashAlgorithmName);

        return retval;
    }

    protected static byte[] getHashForFile(InputStream is, String hashAlgorithmName)
            throws NoSuchAlgorithmException, IOException {
        MessageDigest algorithm;

        // Argument sanity checks
        if (hashAlgorithmName == null) {
            throw new IllegalArgumentException("ZBIM_ASSERT: Hashing algorithm name must be defined.");
        }

        // Get selected digest algorithm instance
        algorithm = MessageDigest.getInstance(hashAlgorithmName);

        try {
            int numRead;
            byte[] tmpBuf;

            // Read the stream chunk by chunk, continuously "updating" the digest
            // for each chunk we read
            tmpBuf = new byte[1024];
            // A read of -1 marks end of stream. Only the numRead bytes actually filled are fed to
            // the digest, so a short final chunk does not add stale buffer bytes. An empty stream
            // yields the digest of empty input.
            do {
                numRead = is.read(tmpBuf);
                if (numRead != -1) {
                    algorithm.update(tmpBuf, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            // Be nice and close the stream
            if (is != null) {
                is.close();
            }
        }

        // "finalize" the digest, i.e. get the result
        return algorithm.digest();
    }


    protected static PublicKey getPublicKeyFromBytes(Context context, boolean testModeEnabled, String path)
            throws CertificateException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        InputStream rootCertInputStream = null;
        InputStream publicKeyDERInputStream = null;
        CertificateFactory factory;
        Certificate zbimCertificate = null;
        Certificate rootCertificate = null;
        byte[] buf;
        int numRead;
        PublicKey retval = null;
        ByteArrayOutputStream publicKeyDERByteArrayOutputStream = null;
        File localPubKeyFile;

        // A null context throws in debug builds but returns null in release builds. Callers must
        // handle a null key either way.
        if (context == null) {
            retval = null;
            if (BuildConfig.DEBUG) {
                throw new IllegalArgumentException("ZBIM_ASSERT: Context parameter cannot be null when getting public key.");
            }
        } else {
            // Check for test mode. If in test mode, we will use the public key from the test key store
            if (testModeEnabled) {
                try {
                    // In test mode the key comes from the test key store and is not checked
                    // against the root certificate. A failure to load it yields null rather than
                    // an exception.
                    retval = getTestModePublicKey(context, path);
                } catch (CryptoOperationFailureException e) {
                    e.printStackTrace();
                    retval = null;
                }
            } else {
                // Not in test mode, hence we use the default public key for ZBiM backend services
                try {
                    // Check for the public key file (DER format) in a local file,
                    // then check the assets
                    localPubKeyFile = new File(context.getFilesDir() + "/" + Utilities.PUBLIC_KEY_DER);
                    // A copy in the app's files directory takes precedence over the one bundled in
                    // the assets. Placing a file there replaces the key used for every later
                    // verification.
                    if (localPubKeyFile.exists()) {
                        publicKeyDERInputStream = new FileInputStream(localPubKeyFile.getPath());
                    } else {
                        publicKeyDERInputStream = context.getAssets().open(PUBLIC_KEY_DER);
                    }

                    // Read the public key certificate from the local filesystem or (if there
                    // is nothing in local filesystem) from the assets.
                    // The subsequent code will verify the public key against the ZBiM CA root certificate.
                    publicKeyDERByteArrayOutputStream = new ByteArrayOutputStream();
                    buf = new byte[1024];
                    do {
                        numRead = publicKeyDERInputStream.read(buf);
                        if (numRead != -1) {
                            publicKeyDERByteArrayOutputStream.write(buf, 0, numRead);
                        }
                    } while (numRead != -1);
                    publicKeyDERByteArrayOutputStream.flush();

                    // Read the public key certificate and ZBiM's certificate
                    rootCertInputStream = context.getResources().openRawResource(R.raw.renravel_ca_cert);

                    // Put certificate data into the factory to get objects
                    factory = CertificateFactory.getInstance("X509");

                    // The key file is parsed as an X.509 certificate, not as a bare key. Its
                    // public key is only returned after it verifies against the bundled root
                    // certificate below.
                    zbimCertificate = factory.generateCertificate(new ByteArrayInputStream(publicKeyDERByteArrayOutputStream.toByteArray()));
                    rootCertificate = factory.generateCertificate(rootCertInputStream);
                } catch (CertificateException ex) {
                    // Debug builds rethrow so failures surface during development. Release builds
                    // log the error and return null.
                    if (BuildConfig.DEBUG) {
                        throw ex;
                    } else {
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    }
                } catch (IOException ex) {
                    if (BuildConfig.DEBUG) {
                        throw ex;
                    } else {
                        logger.error("{}Failed finding file containing public key. Make sure the certificates is in the package. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    }
                } finally {
                    // A failing close also rethrows in debug builds, which can replace an
                    // exception already thrown in the try block.
                    if (publicKeyDERInputStream != null) {
                        try {
                            publicKeyDERInputStream.close();
                        } catch (IOException ex) {
                            if (BuildConfig.DEBUG) {
                                throw ex;
                            }
                        }
                    }
                    if (publicKeyDERByteArrayOutputStream != null) {
                        try {
                            publicKeyDERByteArrayOutputStream.close();
                        } catch (IOException ex) {
                            if (BuildConfig.DEBUG) {
                                throw ex;
                            }
                        }
                    }
                    if (rootCertInputStream != null) {
                        try {
                            rootCertInputStream.close();
                        } catch (IOException ex) {
                            if (BuildConfig.DEBUG) {
                                throw ex;
                            }
                        }
                    }
                }

                // Ensure public key validity by verifying the public key DER against ZBiM's certificate
                if (zbimCertificate != null && rootCertificate != null) {
                    try {
                        // verify throws when the signature does not chain to the root key, so
                        // retval is only set on success.
                        zbimCertificate.verify(rootCertificate.getPublicKey());
                        retval = zbimCertificate.getPublicKey();
                    } catch (CertificateException ex) {
                        if (BuildConfig.DEBUG) {
                            throw ex;
                        }
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    } catch (NoSuchAlgorithmException ex) {
                        if (BuildConfig.DEBUG) {
                            throw ex;
                        }
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    } catch (InvalidKeyException ex) {
                        if (BuildConfig.DEBUG) {
                            throw ex;
                        }
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    } catch (NoSuchProviderException ex) {
                        if (BuildConfig.DEBUG) {
                            throw ex;
                        }
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    } catch (SignatureException ex) {
                        if (BuildConfig.DEBUG) {
                            throw ex;
                        }
                        logger.error("{}No valid data representing ZBiM root (anchor) cert could be found. Error: {}",
                                "com.renravel.zbim.public_log", ex);
                        retval = null;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Loads the test mode private key from a PKCS12 key store, read from the given path or, if no path
     * is given, from the assets. The key store has the (intentionally well-known) password "testmode".
     *
     * @param context the context used to open the assets
     * @param path    the path of a custom test mode key store, may be null or empty
     * @return the private key read from the test mode key store
     * @throws CryptoOperationFailureException if the key store cannot be read or the key cannot be recovered
     */
    protected static PrivateKey getTestModePrivateKey(Context context, String path) throws CryptoOperationFailureException, IllegalArgumentException {
        PrivateKey retval = null;
        final String testStorePassword = Utilities.TESTMODE_PASS;
        Exception exceptionToWrap = null;
        InputStream testModeKeyStoreInputStream = null;
        KeyStore testModeKeyStore;
        try {
            // Use the test mode key store at the given path, otherwise the default one from the assets
            if (path == null || path.isEmpty()) {
                testModeKeyStoreInputStream = context.getAssets().open(Utilities.TESTMODE_KEYSTORE);
            } else {
                testModeKeyStoreInputStream = new FileInputStream(path);
            }

            // Initialize the test mode keystore and get the private key
            testModeKeyStore = KeyStore.getInstance("PKCS12");
            testModeKeyStore.load(testModeKeyStoreInputStream, testStorePassword.toCharArray());
            // The store password also unlocks the key entry. If the alias is absent, getKey
            // returns null, and so does this method.
            retval = (PrivateKey) testModeKeyStore.getKey(Utilities.TESTMODE_ALIAS, testStorePassword.toCharArray());
        } catch (IOException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (CertificateException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (UnrecoverableKeyException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (NoSuchAlgorithmException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (KeyStoreException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } finally {
            if (testModeKeyStoreInputStream != null) {
                try {
                    testModeKeyStoreInputStream.close();
                } catch (IOException ex) {
                    logger.error("Failed closing input stream(s): {}: {}", ex, ex.getMessage());
                }
            }
        }

        // All load and recovery failures reach the caller as one wrapped exception type, with the
        // cause kept.
        if (exceptionToWrap != null) {
            throw new CryptoOperationFailureException("Failed getting private key", exceptionToWrap);
        }

        return retval;
    }

    /**
     * Retrieves the public key from the test mode key store containing the certificate. The
     * intentionally well-known password of the test mode key store is "testmode".
     *
     * @param context the context used to open the assets
     * @param path    the path of a custom test mode key store, may be null or empty
     * @return the public key from the given public key store
     * @throws CryptoOperationFailureException if the key store cannot be read
     */
    protected static PublicKey getTestModePublicKey(Context context, String path) throws CryptoOperationFailureException, IllegalArgumentException {
        PublicKey retval = null;
        final String testStorePassword = Utilities.TESTMODE_PASS;
        Exception exceptionToWrap = null;
        InputStream testModeKeyStoreInputStream = null;
        KeyStore testModeKeyStore;
        try {
            // A null or empty path selects the bundled key store in the assets, otherwise the file
            // at the given path is loaded.
            if (path == null || path.isEmpty()) {
                // If a custom test mode public key store filename was not provided, we use the default
                // one in assets

                testModeKeyStoreInputStream = context.getAssets().open(Utilities.TESTMODE_KEYSTORE);
            } else {
                // If a custom test mode public key store was provided, we load that key store
                testModeKeyStoreInputStream = new FileInputStream(path);
            }

            // Initialize the test mode key store and get the public key
            testModeKeyStore = KeyStore.getInstance("PKCS12");
            testModeKeyStore.load(testModeKeyStoreInputStream, testStorePassword.toCharArray());
            // Instead of getting the key, as we do in getTestModePrivateKey, we retrieve the certificate
            // and then get the public key from it.
            Certificate cert = testModeKeyStore.getCertificate(Utilities.TESTMODE_ALIAS);
            if (cert == null) {
                throw new KeyStoreException("No certificate found for alias " + Utilities.TESTMODE_ALIAS);
            }
            retval = cert.getPublicKey();
        } catch (IOException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (CertificateException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (NoSuchAlgorithmException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } catch (KeyStoreException ex) {
            // Exception will be thrown below.
            exceptionToWrap = ex;
        } finally {
            if (testModeKeyStoreInputStream != null) {
                try {
                    testModeKeyStoreInputStream.close();
                } catch (IOException ex) {
                    logger.error("Failed closing input stream(s). {}: {}", ex, ex.getMessage());
                }
            }
        }

        if (exceptionToWrap != null) {
            throw new CryptoOperationFailureException("Failed getting private key", exceptionToWrap);
        }

        return retval;
    }

    /**
     * Silences the Android lint check about random number seeding that the cipher setup triggers.
     */
    @SuppressLint("TrulyRandom")
    protected static byte[] rsaEncrypt(byte[] dataToEncrypt, PublicKey publicKey) throws CryptoOperationFailureException, IllegalArgumentException {
        byte[] encodedBytesResult;
        Cipher cipher;
        Exception exceptionToWrap;

        // Some argument sanity checks
        encodedBytesResult = null;
        if (dataToEncrypt != null && dataToEncrypt.length != 0) {
            logger.trace("Data to encrypt: {} bytes", dataToEncrypt.length);

            exceptionToWrap = null;
            try {
                // Create cipher and initialize it
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // Encrypt the content using the cipher
                encodedBytesResult = cipher.doFinal(dataToEncrypt);

                // PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes. For a
                // 2048-bit key that is 256 - 11 = 245 bytes, and longer data fails with
                // IllegalBlockSizeException. The output is always the modulus length, 256 bytes
                // for that key.
                logger.trace("Cipher data: {}", String.format("%0" + encodedBytesResult.length * 2 + "X", new BigInteger(1, encodedBytesResult)));
            } catch (NoSuchPaddingException ex) {
                // Exception will be thrown below.
                exceptionToWrap = ex;
            } catch (NoSuchAlgorithmException ex) {
                // Exception will be thrown below.
                exceptionToWrap = ex;
            } catch (InvalidKeyException ex) {
                // Exception will be thrown below.
                exceptionToWrap = ex;
            } catch (BadPaddingException ex) {
                // Exception will be thrown below.
                exceptionToWrap = ex;
            } catch (IllegalBlockSizeException ex) {
                // Exception will be thrown below.
                exceptionToWrap = ex;
            }
            // In release builds a failed encryption is not thrown and the method returns null, as
            // it does for null or empty input. Callers must check for null.
            if (exceptionToWrap != null) {
                if (BuildConfig.DEBUG) {
                    throw new CryptoOperationFailureException("Failed RSA encrypting data.", exceptionToWrap);
                }
            } else {
                logger.trace(String.format("%0" + encodedBytesResult.length * 2 + "X", new BigInteger(1, encodedBytesResult)));
            }
        } else {
            if (BuildConfig.DEBUG) {
                throw new IllegalArgumentException("ZBIM_ASSERT: Data to be encrypted cannot be null or empty.");
            }
        }

        return encodedBytesResult;
    }

    /**
     * Verifies the RSA signature of the given data against signature bytes and the specified
     * public key using algorithm and crypto provider supported by Android.
     *
     * @param data the data for which signature is to be verified
     * @param sigBytes the signature byte array
     * @param publicKey the public key against which signature is to be verified
     * @return boolean indicating successful verification: true if success, false otherwise
     */
    protected static boolean verifySignature(byte[] data, byte[] sigBytes, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        boolean retval = false;
        Signature signature;

        try {
            // Get signature instance with correct algorithm
            signature = Signature.getInstance("SHA256withRSA");

            // Verify signature using public ZBiM key
            signature.initVerify(publicKey);
            signature.update(data);
            // In release builds an unavailable algorithm, bad key or malformed signature is logged
            // and reported as false. That result looks the same as a signature that simply does
            // not match.
            retval = signature.verify(sigBytes);
        } catch (NoSuchAlgorithmException ex) {
            if (BuildConfig.DEBUG) {
                throw ex;
            } else {
                logger.error("{}Could not verify Signature.", "com.renravel.zbim.public_log");
            }
        } catch (SignatureException ex) {
            if (BuildConfig.DEBUG) {
                throw ex;
            } else {
                logger.error("{}Could not verify Signature.", "com.renravel.zbim.public_log");
            }
        } catch (InvalidKeyException ex) {
            if (BuildConfig.DEBUG) {
                throw ex;
            } else {
                logger.error("{}Could not verify Signature.", "com.renravel.zbim.public_log");
            }
        }

        return retval;
    }

    protected static String bytesToString(byte[] byteArray) {
        // The width is two hex digits per byte, so leading zero bytes survive the conversion. For
        // example, {0x00, 0x0A} gives "000A" rather than "A". The signum of 1 keeps bytes with the
        // high bit set from being read as negative. Output is upper case.
        String hashString = String.format("%0" + byteArray.length * 2 + "X", new BigInteger(1, byteArray));

        return hashString;
    }

    protected static String ReadFromAssetFile(String inFile, Context context) {
        String collapsedlbs = "";
        InputStream stream = null;

        InputStreamReader tmp = null;
        BufferedReader reader = null;
        StringBuilder returnString = new StringBuilder();
        try {
            stream = context.getResources().getAssets().open(inFile, 0);
            tmp = new InputStreamReader(stream);
            reader = new BufferedReader(tmp);
            String str;
            while ((str = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing "\n", and CRLF endings become
                // "\n".
                returnString.append(str + "\n");
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (tmp != null) tmp.close();
                if (stream != null) stream.close();
                if (reader != null) reader.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        collapsedlbs = returnString.toString();
        return collapsedlbs;
    }

    protected static byte[] getSHA1Digest(byte[] arrayToHash)
            throws CryptoOperationFailureException, IllegalArgumentException {
        byte[] retval;

        retval = getHash(arrayToHash, "SHA-1");

        return retval;
    }

    protected static byte[] getSHA256Digest(byte[] arrayToHash)
            throws CryptoOperationFailureException, IllegalArgumentException {
        byte[] retval;

        retval = getHash(arrayToHash, "SHA-256");

        return retval;
    }

    protected static long currentTimeSecs() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return (System.currentTimeMillis() / 1000L);
    }

}
