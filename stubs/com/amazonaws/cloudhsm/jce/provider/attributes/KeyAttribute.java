// Stands in for the AWS CloudHSM JCE provider's key attributes (see README.md).
package com.amazonaws.cloudhsm.jce.provider.attributes;

public enum KeyAttribute {
  LABEL, TOKEN, KEY_TYPE, VALUE
}
