/*
 * Hashes a file in 8192-byte chunks, so a large plugin is never held in memory at once, then
 * formats the 16-byte digest as hex.
 */
package com.torvenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File digests for checking downloaded plugins.
 */
public class SignUtil {

    /**
     * The file's MD5 as 32 lower-case hex digits.
     */
    public static String getFileMD5ToString(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        // Signum 1 reads the digest as positive, and %032x pads with zeros, so a digest that
        // starts with zero bytes still gives 32 digits.
        return String.format("%032x", new BigInteger(1, md.digest()));
    }
}
