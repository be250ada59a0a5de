/*
 * Encrypts a request string with AES in CBC mode with PKCS5 padding, taking the key and IV bytes
 * from the two constants as UTF-8, and returns the ciphertext as single-line Base64. Any cipher
 * failure is rethrown unchecked.
 */
package it.dalletia.seimiatv.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Cifratura delle richieste a ServerAPI.php (parametro t): AES/CBC con chiave fissa, in Base64
public class ApiCrypter {

    /**
     * Both strings are 16 characters, so the UTF-8 bytes give a 128-bit AES key and the 16-byte IV
     * that CBC requires.
     */
    private static final String KEY = "gdv8seimiatv2016";
    private static final String IV = "fedcba9876543210";

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
