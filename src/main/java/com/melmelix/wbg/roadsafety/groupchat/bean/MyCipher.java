package com.melmelix.wbg.roadsafety.groupchat.bean;

import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MyCipher {

    private static String TAG = MyCipher.class.getName();
    /**
     * To generate an AES key from a password
     */
    public static SecretKey generateKey(String password){
        SecretKey secret = new SecretKeySpec(password.getBytes(), "AES");
        return  secret;
    }

    /**
     * Encrypts a message; returns null on failure
     */
    public static byte[] encryptMessage(String message, SecretKey secret){
        byte[] cipherText = null;
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            cipherText = cipher.doFinal(message.getBytes("UTF-8"));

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
     * Decrypts a message; returns null on failure
     */
    public static String decryptMessage(byte[] cipherText, SecretKey secret) {
        String decryptString = null;
        try {

            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            decryptString = new String(cipher.doFinal(cipherText), "UTF-8");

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
