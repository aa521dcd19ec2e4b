/*
 * Resolves the key for an operation from the key string given at construction. For "LocalHSM" the
 * string is hex key material, which is checked and turned into an AES, DES/DESede or HmacSHA256
 * key. For any other instance it is an alias looked up in the "CloudHSM" keystore. Validation
 * failures print FAILED and exit with status 1 instead of throwing.
 */
package hsm.cipher;

import hsm.constants.Messages;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

public class KeyManager {
    /**
     * This holds hex material or a keystore alias, depending on the instance. It is not final
     * because get3DesKeyByHex extends a 32-character value in place.
     */
    private String key;

    private final String instance;

    private static final String SHA256 = "HmacSHA256";


    public KeyManager(@NotNull String instance, @NotNull String key) {
        this.instance = instance;
        this.key = key;
    }

    /**
     * Only "LocalHSM" reads hex; every other instance name takes the label path.
     */
    public Key get3DESKey(String algo) throws InvalidKeyException,
                                              UnrecoverableKeyException,
                                              CertificateException,
                                              IOException,
                                              NoSuchAlgorithmException,
                                              KeyStoreException,
                                              DecoderException,
                                              InvalidKeySpecException {
        if (Objects.equals(this.instance, "LocalHSM")) {
            return this.get3DesKeyByHex(algo);
        } else {
            return this.getKeyByLabel();
        }
    }

    public Key getAESKey() throws UnrecoverableKeyException,
                                  CertificateException,
                                  IOException,
                                  NoSuchAlgorithmException,
                                  KeyStoreException,
                                  DecoderException,
                                  InvalidKeySpecException {

        if (Objects.equals(this.instance, "LocalHSM")) {
            return this.getAESKeyByHex();
        } else {
            return this.getKeyByLabel();
        }
    }

    public Key getSecretKey() throws DecoderException,
                                     UnrecoverableKeyException,
                                     CertificateException,
                                     IOException,
                                     NoSuchAlgorithmException,
                                     KeyStoreException {

        if (Objects.equals(this.instance, "LocalHSM")) {
            return this.getSecretByHex();
        } else {
            return this.getKeyByLabel();
        }
    }


    /**
     * The provider keystore is loaded with no stream or password, and the entry named by key is
     * fetched. KeyStore.getKey returns null when no entry has that alias, and that null is
     * returned as is.
     */
    public Key getKeyByLabel() throws CertificateException,
                                      IOException,
                                      NoSuchAlgorithmException,
                                      KeyStoreException,
                                      UnrecoverableKeyException {
        KeyStore keystore = KeyStore.getInstance("CloudHSM");
        // A KeyStore must be loaded before getKey may be called, and null arguments load it
        // without a stream or password.
        keystore.load(null, null);
        return keystore.getKey(this.key, null);
    }

    private Key getAESKeyByHex() throws DecoderException,
                                        NoSuchAlgorithmException,
                                        InvalidKeySpecException {
        if (!KeyUtilities.isHex(this.key)) {
            Messages.printMessage("FAILED", "Key format must be hexadecimal");
            System.exit(1);
        }

        // The accepted lengths are 32, 48 or 64 hex characters, which is 16, 24 or 32 bytes.
        if (!KeyUtilities.isAESKey(this.key)) {
            Messages.printMessage("FAILED", "Key length must be 32 hex chars (16 bytes) or 48 hex chars (24 bytes)" +
                    " or 64 hex (32 bytes)");
            System.exit(1);
        }

        byte[] decodedKey = this.getDecodedKey();

        return new SecretKeySpec(decodedKey, "AES");
    }

    public Key get3DesKeyByHex(String algo) throws InvalidKeyException,
                                                   InvalidKeySpecException,
                                                   NoSuchAlgorithmException,
                                                   DecoderException {
        if (!KeyUtilities.isHex(this.key)) {
            Messages.printMessage("FAILED", "Key format must be hexadecimal");
            System.exit(1);
        }

        // 16 hex characters also pass. An 8-byte key works for "DES", but for "DESede"
        // DESedeKeySpec needs 24 bytes and throws InvalidKeyException.
        if (!KeyUtilities.lengthIsOk(this.key)) {
            Messages.printMessage("FAILED", "Key length must be 32 hex chars (16 bytes) or 48 hex chars (24 bytes)");
            System.exit(1);
        }

        // if key is 32 hex chars, append its first 16 chars
        if (this.key.length() == 32) {
            // This gives the K1 K2 K1 layout of two-key triple DES: 32 hex characters become 48,
            // which is 24 bytes.
            this.key = this.key.concat(this.key.substring(0, 16));
        }

        byte[] decodedKey = this.getDecodedKey();

        // The default provider is used, so the key stays local even when its bytes were recovered
        // through the HSM.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algo);

        // For "DES", DESKeySpec uses only the first 8 of the 24 bytes.
        return keyFactory.generateSecret(KeyUtilities.getDESKeySpec(decodedKey, algo));
    }

    /**
     * There is no length check, so any even-length hex string becomes an HmacSHA256 key, and an
     * odd length fails in decodeHex with DecoderException.
     */
    public SecretKeySpec getSecretByHex() throws DecoderException {
        if (!KeyUtilities.isHex(this.key)) {
            Messages.printMessage("FAILED", "Key format must be hexadecimal");
            System.exit(1);
        }

        byte[] decodedKey = this.getDecodedKey();

        return new SecretKeySpec(decodedKey, "HmacSHA256");
    }

    /**
     * This decodes the current value of key, so after get3DesKeyByHex has extended it the result
     * is 24 bytes.
     */
    public byte[] getDecodedKey() throws DecoderException {
        return Hex.decodeHex(this.key.toCharArray());
    }


}
