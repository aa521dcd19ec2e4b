// Stands in for the AWS CloudHSM JCE provider's KeyAttributesMapBuilder (see README.md).
package com.amazonaws.cloudhsm.jce.provider.attributes;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;

public class KeyAttributesMapBuilder {
  private final KeyAttributesMap attributes = new KeyAttributesMap();

  public KeyAttributesMapBuilder put(KeyAttribute attribute, Object value) throws AddAttributeException {
    attributes.put(attribute, value);
    return this;
  }

  public KeyAttributesMap build() {
    return attributes;
  }
}
