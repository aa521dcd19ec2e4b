// Stands in for the AWS CloudHSM JCE provider's key types (see README.md).
package com.amazonaws.cloudhsm.jce.provider.attributes;

public enum KeyType {
  AES, DESEDE, EC, GENERIC_SECRET, RSA
}
