/*
 * Replacement for the AES settings of the ru.bullyboo.encoder library (not served): the cipher
 * transformation and the key size.
 */
package ru.bullyboo.encoder.methods;

public class AES {

    public enum Method {
        AES_ECB_NO_PADDING("AES/ECB/NoPadding");

        private final String mTransformation;

        Method(String transformation) {
            mTransformation = transformation;
        }

        public String getTransformation() {
            return mTransformation;
        }
    }

    public enum Key {
        SIZE_128(16);

        private final int mBytes;

        Key(int bytes) {
            mBytes = bytes;
        }

        public int getBytes() {
            return mBytes;
        }
    }
}
