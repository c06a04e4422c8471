package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generic device and file helpers used by the web player. The display, carrier and random number
 * helpers are the ones of {@link com.renravel.corelib.ads.utilities.Generic}.
 */
public class Generic {

    /** The length in bytes of the buffer used when hashing files. */
    private static final int HASH_BUFFER = 8192;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Logs the default display metrics and the screen dimensions.
     */
    public static void logScreenDimensions(Activity activity, String TAG) {
        com.renravel.corelib.ads.utilities.Generic.logScreenDimensions(activity, TAG);
    }

    /**
     * Gets the display metrics of the default display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return com.renravel.corelib.ads.utilities.Generic.getDisplayMetrics(activity);
    }

    /**
     * Gets the current cellular provider.
     */
    public static String getCarrier(Activity activity) {
        return com.renravel.corelib.ads.utilities.Generic.getCarrier(activity);
    }

    /**
     * Returns a random eight digit number.
     */
    public static int getRandomInt() {
        return com.renravel.corelib.ads.utilities.Generic.getRandomInt();
    }

    /**
     * Generates the hash of a file's contents with the given digest type (for example "MD5" or
     * "SHA-1"), written as lower-case hexadecimal, as the hashes of the web asset manifest are.
     *
     * @param file
     *            The file to hash.
     * @param digestType
     *            The name of the {@link MessageDigest} algorithm.
     * @return The hexadecimal hash of the file.
     * @throws NoSuchAlgorithmException
     *             If the device does not support the digest type.
     * @throws IOException
     *             If the file cannot be read.
     */
    public static String generateHash(File file, String digestType) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(digestType);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[HASH_BUFFER];
            for (int read; (read = in.read(buffer)) > 0;) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }

        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            hex.append(HEX_DIGITS[b & 0x0f]);
        }
        return hex.toString();
    }
}
