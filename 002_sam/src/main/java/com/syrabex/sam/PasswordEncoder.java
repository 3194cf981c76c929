/*
 * Hashes a password with an optional salt. mergeSaltPassword builds the text to hash, and
 * encodePassword takes its SHA-1 digest over the UTF-8 bytes and returns that digest as hex.
 */
package com.syrabex.sam;

import org.apache.commons.codec.binary.Hex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PasswordEncoder {

    private PasswordEncoder(){
        
    }
    
    private final static String ALGORITHM = "SHA-1";
    
    /**
     * Example: password pw with salt abc hashes the text pw{abc}, and the 20-byte SHA-1 digest
     * becomes a 40-character hex string.
     */
    public static String encodePassword(Object salt, String password) {
        String saltedPass = mergeSaltPassword(salt, password);

        byte[] digest;
        try {
            MessageDigest sha = MessageDigest.getInstance(ALGORITHM);
            digest = sha.digest(saltedPass.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("UTF-8 not supported!");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("No such algorithm [" + ALGORITHM + "]");
        }

        return new String(Hex.encodeHex(digest));
    }

    private static String mergeSaltPassword(Object salt, String password) {
        StringBuilder saltedPass = new StringBuilder();

        // A null password is hashed as the empty string instead of failing.
        if (null == password) {
            password = "";
        }

        // A null or empty salt leaves the password alone. A salt containing a brace is rejected,
        // since braces mark where the salt starts and ends.
        if ((null != salt) && !"".equals(salt)) {
            if (salt.toString().lastIndexOf("{") != -1 || salt.toString().lastIndexOf("}") != -1) {
                throw new IllegalArgumentException("Cannot use { or } in salt.toString()");
            } else {
                saltedPass.append(password).append("{").append(salt.toString()).append("}");
            }
        } else {
            saltedPass.append(password);
        }

        return saltedPass.toString();
    }
}
