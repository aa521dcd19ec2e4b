// Stands in for the AWS CloudHSM JCE provider's KeyAttributesMap (see README.md): the attributes
// of a key to import (a KeySpec) or to unwrap (an AlgorithmParameterSpec given to Cipher.init).
package com.amazonaws.cloudhsm.jce.provider.attributes;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.HashMap;

public class KeyAttributesMap extends HashMap<KeyAttribute, Object> implements KeySpec, AlgorithmParameterSpec {
}
