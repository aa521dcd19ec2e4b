// Stands in for the AWS CloudHSM JCE provider's exception of this name (see README.md).
package com.amazonaws.cloudhsm.jce.jni.exception;

public class AddAttributeException extends Exception {
}
