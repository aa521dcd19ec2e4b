/*
 * Wraps a JCA Cipher for AES: the constructor fixes the transformation once through CipherBase,
 * then encrypt takes hex text and decrypt takes raw bytes, each re-initialising the shared cipher
 * with the given key before running one doFinal.
 */
package hsm.cipher.cyphers;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.Nullable;

import hsm.constants.Constants;

public class AES extends CipherBase {
  public AES(final String mode, final String padding, @Nullable final Provider provider)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
    setCipher(Constants.ENC_AES_ALGO, mode, padding, provider);
  }

  @Override
  public byte[] encrypt(String plainText, Key key)
      throws InvalidKeyException, DecoderException, IllegalBlockSizeException, BadPaddingException {
    // Re-initialising on every call resets the cipher, so one instance can alternate between
    // encrypting and decrypting.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // decodeHex turns e.g. "00ff" into two bytes and throws DecoderException on odd length or
    // non-hex characters.
    return cipher.doFinal(Hex.decodeHex(plainText.toCharArray()));
  }

  @Override
  public byte[] decrypt(byte[] cipherText, Key key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher.doFinal(cipherText);
  }
}
