// Stands in for the AWS CloudHSM JCE provider's ciphers (see README.md): SunJCE does the work;
// AESWrap/ECB/<padding> is SunJCE's AES/KW/<padding> (RFC 3394). An unwrapped key whose
// KeyAttributesMap has TOKEN true is kept under its LABEL.
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

class HsmCipher extends CipherSpi {
  private final String algorithm;
  private String mode;
  private Cipher cipher;
  private KeyAttributesMap attributes;

  HsmCipher(String algorithm) {
    this.algorithm = algorithm;
  }

  @Override
  protected void engineSetMode(String mode) {
    this.mode = mode;
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    String transformation = String.format("%s/%s/%s", algorithm, mode, padding).replace("AESWrap/ECB/", "AES/KW/");
    try {
      cipher = Cipher.getInstance(transformation, "SunJCE");
    } catch (GeneralSecurityException e) {
      throw (NoSuchPaddingException) new NoSuchPaddingException(transformation).initCause(e);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return cipher.getBlockSize();
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    return cipher.getOutputSize(inputLen);
  }

  @Override
  protected byte[] engineGetIV() {
    return cipher.getIV();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return cipher.getParameters();
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    cipher.init(opmode, key, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A KeyAttributesMap given as parameters is only kept for engineUnwrap, which reads just TOKEN
    // and LABEL from it. The SunJCE cipher is initialised without parameters, so the other
    // attributes have no effect. The AWS provider applies them to the unwrapped key.
    if (params instanceof KeyAttributesMap keyAttributes) {
      attributes = keyAttributes;
      cipher.init(opmode, key, random);
    } else {
      cipher.init(opmode, key, params, random);
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.init(opmode, key, params, random);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher.update(input, inputOffset, inputLen);
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    return cipher.update(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input, inputOffset, inputLen);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Key key = cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    try {
      HsmKeyStore.keep(attributes, key);
    } catch (IOException e) {
      throw new InvalidKeyException(e);
    }
    return key;
  }
}
