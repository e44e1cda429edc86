package com.cytalia.via;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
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
 * Utility class for encrypting and decrypting data using passwords or keys.
 */
public abstract class CipherUtil {
    private static int keyLength = 256;
    private static final SecureRandom random = new SecureRandom();
    private static String separator = "]";

    /**
     * Encrypts the given cleartext with AES/CBC using the given key and a random IV.
     * The result is "[salt]iv]ciphertext", each part Base64 encoded.
     */
    private static String encryptAes(String cleartext, SecretKey key, byte[] salt) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // generate random iv
            byte[] iv = randomBytes(c.getBlockSize());
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, key, ivParams);

            byte[] cleartextBytes = cleartext.getBytes("UTF-8");
            byte[] encryptedBytes = c.doFinal(cleartextBytes);

            if (salt != null) {
                return String.format("%s%s%s%s%s", encodeBase64(salt), separator, encodeBase64(iv), separator, encodeBase64(encryptedBytes));
            }

            return String.format("%s%s%s", encodeBase64(iv), separator, encodeBase64(encryptedBytes));
        } catch (GeneralSecurityException e) {
            android.util.Log.e("ArubaVia", "Error during encryption", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e("ArubaVia", "Error with encoding during encryption", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts the given bytes with AES/CBC using the given key and IV.
     */
    public static String decryptAes(byte[] encryptedBytes, SecretKey key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            c.init(Cipher.DECRYPT_MODE, key, ivParams);
            byte[] cleartextBytes = c.doFinal(encryptedBytes);

            // convert decrypted bytes back into a string
            return new String(cleartextBytes, "UTF-8");
        } catch (GeneralSecurityException e) {
            android.util.Log.e("ArubaVia", "Error during decryption", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e("ArubaVia", "Error with encoding during decryption", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Derives an AES key from the password and salt with PBKDF2.
     */
    private static SecretKey deriveKey(String password, byte[] salt) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, keyLength);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] derivedKeyBytes = skf.generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(derivedKeyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates random bytes of the specified length, used for initialization
     * vector parameters.
     */
    private static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /**
     * Generates an 8 byte random salt.
     */
    private static byte[] randomSalt() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return b;
    }

    /**
     * Builds the device key from the Android id and the application key.
     */
    public static String getDeviceKey() {
        ViaPreferences mViaPreferences = new ViaPreferences(ViaApplication.getInstance());
        String deviceId = Settings.Secure.getString(ViaApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String sesKey = ViaApplication.getInstance().getKey(0);
        if (mViaPreferences.getPasswordScheme() != 0 && deviceId != null) {
            return hexToString(deviceId+sesKey);
        } else {
            return hexToString(sesKey);
        }
    }

    /**
     * Public method to decrypt with User Password (derived key)
     */
    public static String decryptWithPassword(String encryptedText, String password) {
        if (TextUtils.isEmpty(encryptedText)) {
            return encryptedText;
        }

        String[] encryptedParts = encryptedText.split(separator);

        // if format is invalid, throw an exception and do not return a cleartext response
        if (encryptedParts.length != 3) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }

        byte[] passwordSalt = CipherUtil.decodeBase64(encryptedParts[0]);
        byte[] initializationVector = CipherUtil.decodeBase64(encryptedParts[1]);
        byte[] textToDecrypt = CipherUtil.decodeBase64(encryptedParts[2]);

        // decrypt with the user's password
        SecretKey key = CipherUtil.deriveKey(password, passwordSalt);
        return CipherUtil.decryptAes(textToDecrypt, key, initializationVector);
    }

    /**
     * Public method to encrypt with User Password
     */
    public static String encryptWithPassword(String unencryptedText, String password) {
        if (TextUtils.isEmpty(unencryptedText)) {
            return unencryptedText;
        }
        byte[] salt = CipherUtil.randomSalt();
        SecretKey key = CipherUtil.deriveKey(password, salt);
        return CipherUtil.encryptAes(unencryptedText, key, salt);
    }

    /**
     * Public method to decrypt with User Master Password
     */
    public static String decryptWithMasterPassword(String encryptedText) {
        return decryptWithPassword(encryptedText, ViaApplication.getInstance().getMasterPassword());
    }

    /**
     * Public method to encrypt with User Master Password
     */
    public static String encryptWithMasterPassword(String unencryptedText) {
        return encryptWithPassword(unencryptedText, ViaApplication.getInstance().getMasterPassword());
    }

    /**
     * Encodes bytes as Base64 without line wrapping.
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes a Base64 string without line wrapping.
     */
    public static byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Converts a hex string into a byte array.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16)).byteValue();
        }
        return bytes;
    }

    /**
     * Converts a hex string into a UTF-8 string.
     */
    public static String hexToString(String hexString) {
        return new String(hexToBytes(hexString), StandardCharsets.UTF_8);
    }

    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Appends the two hex digits of a byte.
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX_CHARS.charAt((b >> 4) & 0x0f)).append(HEX_CHARS.charAt(b & 0x0f));
    }

    /**
     * Convenience method to return a string representation of a byte array.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHex(sb, bytes[i]);
        }
        return sb.toString();
    }

    /**
     * Decrypts a hex string with the application key, using AES or 3DES;
     * the IV is the leading block of the input.
     */
    public static String decryptString(String aInput)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(aInput)) { // Nothing to decrypt
            return aInput;
        }

        boolean useAes = ViaApplication.getInstance().getViaData().viaConfig.ikeSettings.akMode;
        String hKey = null;

        if (useAes) {
            hKey = ViaApplication.getInstance().getKey(1);
        } else {
             hKey = ViaApplication.getInstance().getKey(0);
        }

        byte[] aInputBytes =  hexToBytes(aInput);
        SecretKey key;
        Cipher cipher;
        IvParameterSpec ivSpec;
        int length = 0;

        if (!useAes) {
            DESedeKeySpec keyspec = new DESedeKeySpec(hexToBytes(hKey));
            key = SecretKeyFactory.getInstance("DESede").generateSecret(keyspec);
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            length = 8;
        }
        else {
            key = new SecretKeySpec(hexToBytes(hKey), "AES");
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            length = 16;
        }

        ivSpec = new IvParameterSpec(aInputBytes, 0, length);
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        byte[] result = cipher.doFinal(aInputBytes,length,aInputBytes.length - length);
        String something =  new String(result, StandardCharsets.UTF_8);
        return something.trim();
    }
   
}
