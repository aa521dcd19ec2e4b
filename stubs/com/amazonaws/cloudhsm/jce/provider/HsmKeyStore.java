// Stands in for the AWS CloudHSM JCE provider's key store (see README.md): the keys "in the HSM",
// label to algorithm and key bytes, in the file named by the system property cloudhsm.store
// (cloudhsm.keys in the working directory by default), so that a later run finds them.
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

class HsmKeyStore extends KeyStoreSpi {
  private final Properties keys = new Properties();

  private static File file() {
    return new File(System.getProperty("cloudhsm.store", "cloudhsm.keys"));
  }

  static void keep(KeyAttributesMap attributes, Key key) throws IOException {
    if (attributes == null || !Boolean.TRUE.equals(attributes.get(KeyAttribute.TOKEN))) {
      return;
    }
    HsmKeyStore store = new HsmKeyStore();
    store.engineLoad(null, null);
    store.keys.setProperty((String) attributes.get(KeyAttribute.LABEL),
        key.getAlgorithm() + ":" + HexFormat.of().formatHex(key.getEncoded()));
    try (OutputStream out = new FileOutputStream(file())) {
      store.keys.store(out, "CloudHSM stand-in: label=algorithm:hex key");
    }
  }

  @Override
  public void engineLoad(InputStream stream, char[] password) throws IOException {
    if (file().exists()) {
      try (InputStream in = new FileInputStream(file())) {
        keys.load(in);
      }
    }
  }

  @Override
  public Key engineGetKey(String alias, char[] password) {
    String entry = keys.getProperty(alias);
    if (entry == null) {
      return null;
    }
    String[] algorithmAndKey = entry.split(":");
    return new SecretKeySpec(HexFormat.of().parseHex(algorithmAndKey[1]), algorithmAndKey[0]);
  }

  @Override
  public Enumeration<String> engineAliases() {
    return Collections.enumeration(keys.stringPropertyNames());
  }

  @Override
  public boolean engineContainsAlias(String alias) {
    return keys.containsKey(alias);
  }

  @Override
  public int engineSize() {
    return keys.size();
  }

  @Override
  public boolean engineIsKeyEntry(String alias) {
    return engineContainsAlias(alias);
  }

  @Override
  public boolean engineIsCertificateEntry(String alias) {
    return false;
  }

  @Override
  public Certificate engineGetCertificate(String alias) {
    return null;
  }

  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    return null;
  }

  @Override
  public String engineGetCertificateAlias(Certificate cert) {
    return null;
  }

  @Override
  public Date engineGetCreationDate(String alias) {
    return null;
  }

  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
    throw new UnsupportedOperationException("keys enter the HSM by import or unwrap");
  }

  @Override
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
    throw new UnsupportedOperationException("keys enter the HSM by import or unwrap");
  }

  @Override
  public void engineSetCertificateEntry(String alias, Certificate cert) {
    throw new UnsupportedOperationException("the stand-in keeps no certificates");
  }

  @Override
  public void engineDeleteEntry(String alias) {
    throw new UnsupportedOperationException("the stand-in deletes no keys");
  }

  @Override
  public void engineStore(OutputStream stream, char[] password) {
    throw new UnsupportedOperationException("keys are kept as they are imported or unwrapped");
  }
}
