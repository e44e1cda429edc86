package com.cyletra.via;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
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
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles decrypting server-provided passwords (DES or AES encrypted hex format)
 * and password based AES encryption/decryption.
 */

public class ViaCrypto {
    private static String separator = "]";
    private static int keyLength = 256;  // in bits

    public ViaCrypto() {
    }

    public static String decryptStored(String encryptedHexStream)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (TextUtils.isEmpty(encryptedHexStream)) {
            return encryptedHexStream;
        }
        boolean bsecAes = ViaApplication.getInstance().getViaData().authConfig.acfAuth.aesEncryption;
        String encryptionKei;

        if(bsecAes){
            encryptionKei = ViaApplication.getInstance().getKey(1);
        }else{
            encryptionKei = ViaApplication.getInstance().getKey(0);
        }
        byte[] encData = hexToBytes(encryptedHexStream);
        SecretKey secretKey;
        int ivLength;
        Cipher cipher;
        if (!bsecAes) {     // DES
            DESedeKeySpec dks = new DESedeKeySpec(hexToBytes(encryptionKei));
            secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(dks);
            ivLength = 8;  // bytes
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        } else {    // AES
            secretKey = new SecretKeySpec(hexToBytes(encryptionKei), "AES");
            ivLength = 16;  // bytes
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        // The IV is stored in front of the cipher text
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(encData, 0, ivLength));
        byte[] decData = cipher.doFinal(encData, ivLength, encData.length - ivLength);
        return new String(decData).trim();
    }
    /**
     * Decrypts AES cipher text using password based key and provided init vector
     */
    public static String decryptAes(byte[] encryptedData, SecretKey key, byte[] initVector) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Derives secret key used for encryption from password using PBKDF2 algorithm
     */
    private static SecretKey _deriveKey(String password, byte[] salt) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, keyLength);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = factory.generateSecret(keySpec);
            byte[] keyBytes = secretKey.getEncoded();
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            return key;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Encrypts plain text using AES and creates string containing salt[8], IV[blocksize], CypherText
     * Salt is optional
     * Each element is base-64 encoded, and separated by the separator
     */
    private static String _encryptAes(String plainText, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] initVector = randomBytes(cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initVector));
            byte[] encryptedData = cipher.doFinal(plainText.getBytes("UTF-8"));
            if (salt != null) {
                return String.format("%s%s%s%s%s", base64Encode(salt), separator, base64Encode(initVector), separator, base64Encode(encryptedData));
            } else {
                return String.format("%s%s%s", base64Encode(initVector), separator, base64Encode(encryptedData));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns n random bytes
     */
    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
    /**
     * Returns salt of length 8
     */
    private static byte[] randomSalt() {
        return randomBytes(8);
    }

    /**
     * Returns the hex-decoded key, prefixed with the device ID when the password scheme is set.
     */
    public static String getDeviceKey() {
        ViaPreferences pref = new ViaPreferences(ViaApplication.getInstance());
        String deviceId = Settings.Secure.getString(
                ViaApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String ekey = ViaApplication.getInstance().getKey(0);
        if(pref.getPwdScheme() != 0 && deviceId != null) {
        return hexToString(deviceId+ekey);
        } else {
            return hexToString(ekey);
        }
    }
    /**
     * Decrypts ciphertext using password supplied by user. Behind the scenes, PBKDF2 is used for key-derivation
     *
     * @param encryptedText must contain separator delimited salt[8], IV[AES block size], Cypher text, each element being base64 encoded
     * @param password      key to be used to derive secret key
     * @return decrypted text
     */
    public static String decryptWithPassword(String encryptedText, String password) {
        if (TextUtils.isEmpty(password)) {
            return password;
        }
        if (TextUtils.isEmpty(encryptedText)) {
            return encryptedText;
        }
        String[] encryptedTextArr = encryptedText.split(separator);
        if (encryptedTextArr.length != 3) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }
        byte[] salt = base64Decode(encryptedTextArr[0]);
        byte[] initVector = base64Decode(encryptedTextArr[1]);
        byte[] cipherText = base64Decode(encryptedTextArr[2]);
        return decryptAes(cipherText, _deriveKey(password, salt), initVector);
    }


    /**
     * Encrypts plain text using AES encryption with key being derived from password using PBKDF2 algorithm
     */
    public static String encryptWithPassword(String plainText, String password) {
        if (TextUtils.isEmpty(plainText)) {
            return plainText;
        }
        byte[] salt = randomSalt();
        return _encryptAes(plainText, _deriveKey(password, salt), salt);
    }

    /**
     * Convert a hex string to a byte array.
     */
    public static byte[] hexToBytes(String sHex) {
        int iBytes = sHex.length() / 2;
        byte[] abHex = new byte[iBytes];
        for (int i = 0; i < iBytes; ++i) {
            abHex[i] = Integer.valueOf(sHex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return abHex;
    }

    /**
     * Convert a byte array to a hex string.
     */
    public static String bytesToHex(byte[] abData) {
        if (abData == null) return ("");
        StringBuffer sbOut = new StringBuffer(2 * abData.length);
        for (int i = 0; i < abData.length; ++i)
            appendHexByte(sbOut, abData[i]);
        return sbOut.toString();
    }
    private static void appendHexByte(StringBuffer sbOut, byte b) {
        sbOut.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
        sbOut.append("0123456789ABCDEF".charAt(b & 0xF));
    }

    /**
     * Decodes a base-64 encoded string.
     */
    public static byte[] base64Decode(String arg) {
        return Base64.decode(arg, Base64.NO_WRAP);
    }
    /**
     * Returns base-64 encoded string.
     */
    public static String base64Encode(byte[] arg) {
        return Base64.encodeToString(arg, Base64.NO_WRAP);
    }

    public static String hexToString(String ceyText ) {
        return new String(hexToBytes(ceyText));
    }

    public static String decryptWithMasterPassword(String encryptedText) {
        return decryptWithPassword(encryptedText, ViaApplication.getInstance().getMasterPassword());
    }
    public static String encryptWithMasterPassword(String plainText) {
        return encryptWithPassword(plainText, ViaApplication.getInstance().getMasterPassword());
    }
}
