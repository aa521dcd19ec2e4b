/*
 * Carries out one cryptographic request per object, either through the CloudHSM JCE provider or
 * with local hex keys, and prints the outcome as an OK or FAILED message instead of returning it.
 * The constructor fixes the mode: for "CloudHSM" it registers the provider and keeps it, and a
 * KeyManager then resolves keys either by label in the HSM keystore or from hex material. Each
 * operation gets a key from KeyManager, runs a cipher helper or a Mac for the requested algorithm,
 * and prints the result as upper-case hex. Import and unwrap create token keys inside the HSM and
 * refuse "LocalHSM".
 */
package hsm.cipher;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;
import com.amazonaws.cloudhsm.jce.provider.CloudHsmProvider;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMapBuilder;

import hsm.cipher.cyphers.AES;
import hsm.cipher.cyphers.DES;
import hsm.cipher.cyphers.DESede;
import hsm.constants.Messages;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Encryptor {

    /**
     * Only login sets this, so it stays null for any instance other than "CloudHSM", and the
     * helpers then receive null.
     */
    private AuthProvider provider;

    /**
     * It is compared as an exact string, and only "CloudHSM" and "LocalHSM" select special
     * branches.
     */
    private String providerName;

    private final KeyManager keyManager;

    /**
     * setCipher rebuilds this on each call that needs it, and unWrap initialises and uses it.
     */
    private Cipher cipher;


    /**
     * The order matters: setProviderName logs in before KeyManager exists, so a provider failure
     * exits the process before any key is touched.
     */
    public Encryptor(String instance, String keyID) {
        this.setProviderName(instance);
        this.keyManager = new KeyManager(instance, keyID);
    }


    /**
     * For DES under CloudHSM, keyID is not a label but a hex blob whose last four bytes name the
     * AES key that decrypts the DES key. Any algo other than "DES" or "DESede" takes the AES path.
     */
    public void encrypt(String algo, String mode, String padding, String plainText) {
        try {
            Key key;
            byte[] cipherText;
            switch (algo) {
                case "DES" -> {
                    if (Objects.equals(this.providerName, "CloudHSM")) {
                        key = KeyUtilities.getDESKeyFromCloudHSM(this.keyManager.getDecodedKey(), algo, this.provider);
                    } else {
                        key = this.keyManager.get3DESKey(algo);
                    }
                    // DES gets a null provider in both branches, because even the HSM path returns
                    // a key built on the default provider.
                    DES des = new DES(mode, padding, null);
                    cipherText = des.encrypt(plainText, key);
                }
                case "DESede" -> {
                    key = this.keyManager.get3DESKey(algo);
                    DESede deSede = new DESede(mode, padding, this.provider);
                    cipherText = deSede.encrypt(plainText, key);
                }
                default -> {
                    key = this.keyManager.getAESKey();
                    AES aes = new AES(mode, padding, this.provider);
                    cipherText = aes.encrypt(plainText, key);
                }
            }

            // For example, cipher bytes 0x0a 0xff print as "0AFF".
            String cipherTextString = String.valueOf(Hex.encodeHex(cipherText)).toUpperCase();
            Messages.printMessage("OK", cipherTextString);
        } catch (NoSuchAlgorithmException | InvalidKeyException | DecoderException | IllegalBlockSizeException |
                 BadPaddingException | UnrecoverableKeyException | CertificateException | IOException | InvalidKeySpecException |
                 KeyStoreException | NoSuchPaddingException e) {
            Messages.printMessage("FAILED", e.getMessage());
        } catch (NoSuchProviderException e) {
            // A missing provider is not reported as FAILED. It escapes as an unchecked exception
            // that main does not catch.
            throw new RuntimeException(e);
        }
    }


    /**
     * This mirrors encrypt, except that cipherText must be hex and the recovered plaintext is also
     * printed as hex.
     */
    public void decrypt(String algo, String mode, String padding, String cipherText) {
        try {

            // The transformation is resolved first, so an unsupported algo, mode or padding, or a
            // missing provider, is reported as FAILED before any key is loaded or decoded.
            this.setCipher(algo, mode, padding);

            Key key;
            byte[] plainText;
            switch (algo) {
                case "DES" -> {
                    if (Objects.equals(this.providerName, "CloudHSM")) {
                        key = KeyUtilities.getDESKeyFromCloudHSM(this.keyManager.getDecodedKey(), algo, this.provider);
                    } else {
                        key = this.keyManager.get3DESKey(algo);
                    }
                    DES des = new DES(mode, padding, null);
                    // Hex.decodeHex throws DecoderException on an odd length or a non-hex
                    // character, and that is reported as FAILED.
                    plainText = des.decrypt(Hex.decodeHex(cipherText.toCharArray()), key);
                }

                case "DESede" -> {
                    key = this.keyManager.get3DESKey(algo);
                    DESede deSede = new DESede(mode, padding, this.provider);
                    plainText = deSede.decrypt(Hex.decodeHex(cipherText.toCharArray()), key);
                }

                default -> {

                    key = this.keyManager.getAESKey();
                    AES aes = new AES(mode, padding, this.provider);
                    plainText = aes.decrypt(Hex.decodeHex(cipherText.toCharArray()), key);
                }
            }

            String plainTextString = String.valueOf(Hex.encodeHex(plainText)).toUpperCase();
            Messages.printMessage("OK", plainTextString);
        } catch (NoSuchAlgorithmException | DecoderException | UnrecoverableKeyException | CertificateException |
                 IOException | KeyStoreException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException |
                 NoSuchPaddingException | NoSuchProviderException | InvalidKeySpecException e) {
            Messages.printMessage("FAILED", e.getMessage());
        }
    }


    public void unWrap(String hexWrappedKey, String wrappedKeyType, String label, String mode, String padding) {

        // Unwrapping needs the provider keystore, so a local instance stops with exit status 1.
        if (Objects.equals(this.providerName, "LocalHSM")) {
            Messages.printMessage("FAILED", "Local not support imports");
            System.exit(1);
        }

        try {
            byte[] decodedKey = Hex.decodeHex(hexWrappedKey.toCharArray());

            // This sets up AES key wrap with the given mode and padding, on the "CloudHSM"
            // provider when the instance is "CloudHSM".
            this.setCipher("AESWrap", mode, padding); //Sets the cyper

            // The wrapping key is the keystore entry whose alias is the keyID given to the
            // constructor.
            Key aesKey = this.keyManager.getKeyByLabel(); // gets the key used to decrypt

            // These are the attributes of the key to be created: the new label, TOKEN true so the
            // HSM keeps it as a token key, and a type that must be a name KeyUtilities.getKeyType
            // accepts, or the process exits.
            KeyAttributesMap keySpec = new KeyAttributesMapBuilder().put(KeyAttribute.LABEL, label)
                    .put(KeyAttribute.TOKEN, true)
                    .put(KeyAttribute.KEY_TYPE, KeyUtilities.getKeyType(wrappedKeyType))
                    .build();

            // The attribute map is passed as the init parameter spec, so the unwrapped key is
            // created with those attributes.
            cipher.init(Cipher.UNWRAP_MODE, aesKey, keySpec);
            // wrappedKeyType also serves as the JCE algorithm name for the unwrapped key, for
            // example "AES".
            Key unwrappedKey = cipher.unwrap(decodedKey, wrappedKeyType, Cipher.SECRET_KEY);

            Messages.printMessage("OK", "unwrapped key type: " +
                    unwrappedKey.getAlgorithm() + " label " + label);

        } catch (GeneralSecurityException | DecoderException | RuntimeException | AddAttributeException |
                 IOException e) {
            // RuntimeException is caught as well, so every failure here ends with FAILED and exit
            // status 1.
            Messages.printMessage("FAILED", e.getMessage());
            System.exit(1);
        }
    }


    /**
     * Here keyID holds the raw hex key value, not a label. It is imported as a token key named
     * keyLabel through the SecretKeyFactory for keyType.
     */
    public void importSymKey(String keyLabel, String keyType) {
        if (Objects.equals(this.providerName, "LocalHSM")) {
            Messages.printMessage("FAILED", "Local not support imports");
            System.exit(1);
        }

        try {

            byte[] decodedKey = this.keyManager.getDecodedKey();

            KeyAttributesMap keySpec = new KeyAttributesMapBuilder()
                    .put(KeyAttribute.LABEL, keyLabel)
                    .put(KeyAttribute.TOKEN, true)
                    .put(KeyAttribute.VALUE, decodedKey)
                    .build();

            // The provider is looked up by name, so if the constructor did not log in this throws
            // NoSuchProviderException, which is reported as FAILED.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyType, "CloudHSM");
            SecretKey importedKey = keyFactory.generateSecret(keySpec);

            Messages.printMessage("OK", "imported Key type: " +
                    importedKey.getAlgorithm() + " label " + keyLabel);

        } catch (NoSuchAlgorithmException | NoSuchProviderException | DecoderException | AddAttributeException |
                 InvalidKeySpecException e) {
            Messages.printMessage("FAILED", e.getMessage());
        }
    }

    /**
     * For "LocalHSM", keyID is hex HmacSHA256 key material; for any other instance it is a
     * keystore label. message must be hex.
     */
    public void hmac(String algorithm, String message) {

        try {
            Mac mac;
            if (Objects.equals(this.providerName, "CloudHSM")) {
                // The Mac comes from the logged-in provider so that it can use a key held in the
                // HSM.
                mac = Mac.getInstance(algorithm, this.provider);
            } else {
                mac = Mac.getInstance(algorithm);
            }

            Key key = keyManager.getSecretKey();

            mac.init(key);

            mac.update(Hex.decodeHex(message.toCharArray()));
            byte[] hmac = mac.doFinal();

            String hmacText = String.valueOf(Hex.encodeHex(hmac)).toUpperCase();
            Messages.printMessage("OK", hmacText);
        } catch (NoSuchAlgorithmException | RuntimeException | InvalidKeyException | DecoderException | UnrecoverableKeyException | CertificateException | IOException | KeyStoreException e) {
            Messages.printMessage("FAILED", e.getMessage());
        }
    }

    /**
     * Login comes first and exits the process on failure, so providerName is set only once a
     * "CloudHSM" login has succeeded.
     */
    private void setProviderName(String instance) {
        if (Objects.equals(instance, "CloudHSM")) {
            this.login();
        }
        this.providerName = instance;
    }

    /**
     * For example, ("AES", "CBC", "PKCS5Padding") becomes "AES/CBC/PKCS5Padding". Under CloudHSM
     * the provider is named so that keys held in the HSM can be used.
     */
    private void setCipher(String algo, String mode, String padding) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        if (Objects.equals(this.providerName, "CloudHSM")) {
            this.cipher = Cipher.getInstance(String.format("%s/%s/%s", algo, mode, padding), "CloudHSM");
        } else {
            this.cipher = Cipher.getInstance(String.format("%s/%s/%s", algo, mode, padding));
        }
    }

    /**
     * An already registered "CloudHSM" provider is reused, otherwise a new one is constructed.
     * Security.addProvider returns -1 and changes nothing when the provider is already installed.
     * Any listed failure prints FAILED and exits with status 1.
     */
    private void login() {
        try {
            this.provider = (AuthProvider) Security.getProvider("CloudHSM");

            if (provider == null) {
                provider = new CloudHsmProvider();
            }
            Security.addProvider(this.provider);
        } catch (IOException | ProviderInitializationException | InternalException | LoginException e) {
            Messages.printMessage("FAILED", e.getMessage());
            System.exit(1);
        }
    }


}
