// Stands in for the AWS CloudHSM JCE provider (see README.md): no HSM and no sign-in; each
// service hands its cryptography on to the JDK's SunJCE provider, and keys kept "in the HSM"
// live in a local file (HsmKeyStore).
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class CloudHsmProvider extends AuthProvider {

  public CloudHsmProvider() throws IOException, ProviderInitializationException, InternalException, LoginException {
    super("CloudHSM", "1.0", "Stand-in for the AWS CloudHSM JCE provider, in software through SunJCE");
    add("KeyStore", "CloudHSM", HsmKeyStore::new);
    for (String algorithm : List.of("AES", "DESede", "DES", "AESWrap")) {
      add("Cipher", algorithm, () -> new HsmCipher(algorithm));
    }
    for (String algorithm : List.of("HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512")) {
      add("Mac", algorithm, () -> new HsmMac(algorithm));
    }
    for (String algorithm : List.of("AES", "DESede", "GenericSecret")) {
      add("SecretKeyFactory", algorithm, () -> new HsmSecretKeyFactory(algorithm));
    }
  }

  private void add(String type, String algorithm, Callable<Object> spi) {
    putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
        try {
          return spi.call();
        } catch (Exception e) {
          throw new NoSuchAlgorithmException(e);
        }
      }
    });
  }

  /**
   * The methods login, logout and setCallbackHandler do nothing here, so no credentials are asked
   * for or checked. The AWS provider uses them to sign in to and out of the HSM.
   */
  @Override
  public void login(Subject subject, CallbackHandler handler) {
  }

  @Override
  public void logout() {
  }

  @Override
  public void setCallbackHandler(CallbackHandler handler) {
  }
}
