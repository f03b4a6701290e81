/*
 * Derives AES keys from passwords and encrypts and decrypts chat text with AES-GCM. generateKey
 * turns a password into a 128-bit key with PBKDF2 over a fixed salt. encryptMessage puts a fresh
 * 12-byte random IV before the ciphertext and its 16-byte tag, and decryptMessage splits that
 * layout apart again with the same key. Checked failures are logged through ErrorLogWriter and
 * reported as null rather than thrown.
 */
package com.melmelix.wbg.roadsafety.groupchat.bean;

import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MyCipher {

    private static String TAG = MyCipher.class.getName();
    // The salt is fixed so that the same password gives the same key on every device.
    private static final byte[] SALT = "com.melmelix.wbg.roadsafety".getBytes();
    /**
     * GCM nonce length in bytes: both the size of the random IV written at the front of every
     * message and the offset where decryption starts reading ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * To generate a 128-bit AES key from a password of any length (PBKDF2); returns null on failure
     */
    public static SecretKey generateKey(String password){
        SecretKey secret = null;
        try {
            // 10000 PBKDF2 iterations producing 128 bits, so the key is 16 bytes and selects
            // AES-128. A null password throws NullPointerException, which is not caught.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), SALT, 10000, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
            secret = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            ErrorLogWriter.appendLog(TAG, "generateKey: "+ e.getMessage());
        }
        return  secret;
    }

    /**
     * Encrypts a message with AES-GCM under a random IV, which leads the result; returns null on
     * failure
     */
    public static byte[] encryptMessage(String message, SecretKey secret){
        byte[] cipherText = null;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[IV_LENGTH];
            // A new SecureRandom IV on each call means the same text under the same key encrypts
            // to different bytes each time.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
            // Text is encoded as UTF-8, so byte counts can exceed character counts; a null message
            // throws NullPointerException outside these catches.
            byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));
            // Layout is IV followed by ciphertext and tag: for the 2-byte text "hi", doFinal
            // yields 2 + 16 = 18 bytes and the result is 12 + 18 = 30 bytes.
            cipherText = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, cipherText, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, cipherText, IV_LENGTH, encrypted.length);

        } catch (InvalidAlgorithmParameterException e) {
            ErrorLogWriter.appendLog(TAG, "InvalidAlgorithmParameterException: "+ e.getMessage());
        } catch(NoSuchAlgorithmException e){
            ErrorLogWriter.appendLog(TAG, "NoSuchAlgorithmException: "+ e.getMessage());
        } catch (NoSuchPaddingException e) {
            ErrorLogWriter.appendLog(TAG, ""+e.getMessage());
        } catch (InvalidKeyException e) {
            ErrorLogWriter.appendLog(TAG, "NoSuchPaddingException: "+e.getMessage());
        } catch (BadPaddingException e) {
            ErrorLogWriter.appendLog(TAG, "BadPaddingException: "+e.getMessage());
        } catch (UnsupportedEncodingException e) {
            ErrorLogWriter.appendLog(TAG, "UnsupportedEncodingException: "+e.getMessage());
        } catch (IllegalBlockSizeException e) {
            ErrorLogWriter.appendLog(TAG, "IllegalBlockSizeException: "+e.getMessage());
        }

        return cipherText;
    }

    /**
     * Decrypts a message made by encryptMessage; returns null on failure, a wrong key or a changed
     * message included
     */
    public static String decryptMessage(byte[] cipherText, SecretKey secret) {
        String decryptString = null;
        try {

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes of the input, and the 128-bit tag length must
            // match the one used when encrypting. A null cipherText throws NullPointerException,
            // which none of the catches handle.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, cipherText, 0, IV_LENGTH));
            // Decrypts everything after the IV: for a 30-byte input that is 18 bytes, whose last
            // 16 are the tag, leaving 2 bytes of text. A tag that fails to verify raises
            // AEADBadTagException, a subclass of BadPaddingException, so it lands in that catch.
            decryptString = new String(cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH), "UTF-8");

        } catch (InvalidAlgorithmParameterException | IllegalArgumentException e) {
            // A message shorter than its IV gives IllegalArgumentException.
            ErrorLogWriter.appendLog(TAG, "InvalidAlgorithmParameterException: "+ e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            ErrorLogWriter.appendLog(TAG, ": "+ e.getMessage());
        } catch (NoSuchPaddingException e) {
            ErrorLogWriter.appendLog(TAG, "NoSuchAlgorithmException: "+e.getMessage());
        } catch (BadPaddingException e) {
            ErrorLogWriter.appendLog(TAG, "BadPaddingException: "+e.getMessage());
        } catch (UnsupportedEncodingException e) {
            ErrorLogWriter.appendLog(TAG, "UnsupportedEncodingException: "+e.getMessage());
        } catch (IllegalBlockSizeException e) {
            ErrorLogWriter.appendLog(TAG, "IllegalBlockSizeException: "+e.getMessage());
        } catch (InvalidKeyException e) {
            ErrorLogWriter.appendLog(TAG, "InvalidKeyException: "+e.getMessage());
        }

        return decryptString;
    }

}
