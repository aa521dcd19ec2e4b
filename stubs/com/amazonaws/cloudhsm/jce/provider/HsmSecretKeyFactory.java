// Stands in for the AWS CloudHSM JCE provider's key import (see README.md): the key of a
// KeyAttributesMap's VALUE, kept under its LABEL when TOKEN is true.
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

class HsmSecretKeyFactory extends SecretKeyFactorySpi {
  private final String algorithm;

  HsmSecretKeyFactory(String algorithm) {
    this.algorithm = algorithm;
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // A spec that is not a KeyAttributesMap fails here with ClassCastException. A JCE factory
    // throws InvalidKeySpecException for such a spec.
    KeyAttributesMap attributes = (KeyAttributesMap) keySpec;
    SecretKey key = new SecretKeySpec((byte[]) attributes.get(KeyAttribute.VALUE), algorithm);
    try {
      HsmKeyStore.keep(attributes, key);
    } catch (IOException e) {
      throw new InvalidKeySpecException(e);
    }
    return key;
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
    throw new InvalidKeySpecException("keys do not leave the HSM");
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    throw new InvalidKeyException("keys are imported with a KeyAttributesMap");
  }
}
