/*
 * Replacement for the ru.bullyboo.encoder library (not served): real AES through javax.crypto.
 * The key is the UTF-8 bytes of the key text, cut or zero-filled to the key size; the result is
 * the cipher text as Base64 text.
 */
package ru.bullyboo.encoder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.bullyboo.encoder.methods.AES;

public class Encoder {

    public static BuilderAES BuilderAES() {
        return new BuilderAES();
    }

    public static class BuilderAES {
        private String mMessage;
        private AES.Method mMethod;
        private String mKey;
        private AES.Key mKeySize;

        public BuilderAES message(String message) {
            mMessage = message;
            return this;
        }

        public BuilderAES method(AES.Method method) {
            mMethod = method;
            return this;
        }

        public BuilderAES key(String key) {
            mKey = key;
            return this;
        }

        public BuilderAES keySize(AES.Key keySize) {
            mKeySize = keySize;
            return this;
        }

        public String encrypt() {
            try {
                byte[] key = Arrays.copyOf(mKey.getBytes(StandardCharsets.UTF_8), mKeySize.getBytes());
                Cipher cipher = Cipher.getInstance(mMethod.getTransformation());
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                return Base64.getEncoder().encodeToString(cipher.doFinal(mMessage.getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES encryption failed", e);
            }
        }
    }
}
