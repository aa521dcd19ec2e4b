/*
 * Static helpers that check hex key strings, map type names to CloudHSM KeyType values, build DES
 * key specs, and recover a DES key that arrives encrypted under an AES key held in the HSM. That
 * last path splits the input bytes, finds the AES key by a label taken from the input, decrypts
 * through the provider and hands the clear bytes to a local KeyManager for checking.
 */
package hsm.cipher;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;

import hsm.cipher.cyphers.AES;
import hsm.constants.Messages;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

public class KeyUtilities {

    public static boolean isHex(@NotNull String key) {
        // matches requires the whole string to fit the pattern, so an empty string or one
        // containing spaces fails, while odd lengths pass.
        return key.matches("^[0-9A-Fa-f]+");
    }

    public static boolean lengthIsOk(@NotNull String key) {
        int length = key.length();
        // These lengths are in hex characters, so they mean 8, 16 or 24 bytes.
        return length == 16 || length == 32 || length == 48;
    }

    public static boolean isAESKey(@NotNull String key) {
        if (key.length() == 32) {
            return true;
        }
        if (key.length() == 48) {
            return true;
        }
        return key.length() == 64;
    }


    /**
     * Names are case-sensitive, for example "DESEDE" and not "DESede". Any other name prints
     * FAILED and exits, so null is never returned.
     */
    public static KeyType getKeyType(String keyTypeString) {
        KeyType keyType = null;
        switch (keyTypeString) {
            case "AES" -> keyType = KeyType.AES;
            case "DESEDE" -> keyType = KeyType.DESEDE;
            case "EC" -> keyType = KeyType.EC;
            case "GENERIC_SECRET" -> keyType = KeyType.GENERIC_SECRET;
            case "RSA" -> keyType = KeyType.RSA;
            default -> {
                Messages.printMessage("FAILED", "Invalid Key Type. Please use the correct key type\n");
                System.exit(1);
            }
        }
        return keyType;
    }

    public static KeySpec getDESKeySpec(byte[] decodeKey, String algo) throws InvalidKeyException {
        if (Objects.equals(algo, "DESede")) {
            return new DESedeKeySpec(decodeKey);
        } else {
            return new DESKeySpec(decodeKey);
        }
    }

    /**
     * This drops the trailing four bytes that carry the label. Input shorter than four bytes makes
     * copyOfRange throw.
     */
    public static byte[] getEncryptedDESKey(byte[] keys) {
        return Arrays.copyOfRange(keys, 0, keys.length - 4);
    }

    /**
     * For example, trailing bytes 0x0a 0x1b 0x2c 0x3d give "0a1b2c3d", which the caller
     * upper-cases to "0A1B2C3D" for the lookup.
     */
    public static String getAESLabel(byte[] keys) {
        byte[] key = Arrays.copyOfRange(keys, keys.length - 4, keys.length);
        return Hex.encodeHexString(key);
    }


    public static Key getDESKeyFromCloudHSM(byte[] decodedKey, String algo, Provider provider) throws UnrecoverableKeyException,
            CertificateException,
            IOException,
            NoSuchAlgorithmException,
            KeyStoreException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchProviderException,
            DecoderException,
            InvalidKeySpecException {

        byte[] desEncryptedKey = KeyUtilities.getEncryptedDESKey(decodedKey);
        String aesLabel = KeyUtilities.getAESLabel(decodedKey);

        System.out.println("***** key label " + aesLabel);

        // get the key
        AES aes = new AES("ECB", "NoPadding", provider);
        // The label is looked up as an upper-case keystore alias.
        KeyManager kmCloud = new KeyManager("CloudHSM", aesLabel.toUpperCase());
        Key aesDecryptKey = kmCloud.getKeyByLabel();

        // ECB with NoPadding needs the encrypted part to be a whole number of 16-byte AES blocks.
        byte[] decryptedKey = aes.decrypt(desEncryptedKey, aesDecryptKey);

        // get the key
        KeyManager kmLocal = new KeyManager("LocalHSM", Hex.encodeHexString(decryptedKey));
        // The clear bytes are hex-encoded again and pass the local checks, so they must be 8, 16
        // or 24 bytes. For example, 16 bytes become 32 hex characters and are extended to 24 bytes
        // of triple DES material.
        return kmLocal.get3DESKey(algo);
    }

}
