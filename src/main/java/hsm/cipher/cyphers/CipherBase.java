/*
 * Base for the block cipher wrappers: a subclass constructor calls setCipher once to build the
 * shared Cipher, and encrypt and decrypt then reuse it.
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
import org.jetbrains.annotations.Nullable;

public abstract class CipherBase {

  protected Cipher cipher;

  /**
   * Builds the transformation as algo/mode/padding, e.g. AES/ECB/NoPadding; with a null provider
   * the JCA picks any installed provider that supports it, otherwise the lookup is made by the
   * name CloudHSM and throws NoSuchProviderException if none is registered under it.
   */
  protected void setCipher(String algo, String mode, String padding, @Nullable Provider provider)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
    if (provider == null) {
      cipher = Cipher.getInstance(String.format("%s/%s/%s", algo, mode, padding));
    } else {
      cipher = Cipher.getInstance(String.format("%s/%s/%s", algo, mode, padding), "CloudHSM");
    }
  }

  public abstract byte[] encrypt(String plainText, Key key)
      throws InvalidKeyException, DecoderException, IllegalBlockSizeException, BadPaddingException;

  public abstract byte[] decrypt(byte[] cipherText, Key key)
      throws InvalidKeyException, DecoderException, IllegalBlockSizeException, BadPaddingException;
}
