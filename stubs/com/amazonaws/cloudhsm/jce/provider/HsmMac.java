// Stands in for the AWS CloudHSM JCE provider's Hmac (see README.md): SunJCE does the work.
package com.amazonaws.cloudhsm.jce.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

class HsmMac extends MacSpi {
  private final Mac mac;

  HsmMac(String algorithm) throws GeneralSecurityException {
    mac = Mac.getInstance(algorithm, "SunJCE");
  }

  @Override
  protected int engineGetMacLength() {
    return mac.getMacLength();
  }

  @Override
  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    mac.init(key, params);
  }

  @Override
  protected void engineUpdate(byte input) {
    mac.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    mac.update(input, offset, len);
  }

  @Override
  protected byte[] engineDoFinal() {
    return mac.doFinal();
  }

  @Override
  protected void engineReset() {
    mac.reset();
  }
}
