/*
 * Holds shared string names: JCA algorithm, mode and padding names used to build transformations,
 * operation names, the JSON keys and status values that Messages writes, and the HSM names
 * accepted.
 */
package hsm.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
  // CIPHER ALGORITHMS
  public static final String ENC_3DES_ALGO = "DESede";
  public static final String ENC_DES_ALGO = "DES";
  public static final String ENC_AES_ALGO = "AES";
  public static final String ENC_ECB_MODE = "ECB";
  public static final String ENC_NO_PADDING = "NoPadding";
  public static final String AES_WRAP = "AESWrap";

  // OPERATIONS
  public static final String UNWRAP = "unwrap";
  public static final String IMPORT = "import";
  public static final String ENCRYPT = "encrypt";
  public static final String DECRYPT = "decrypt";
  public static final String HMAC = "hmac";

  // FIELDS
  public static final String STATUS_FIELD = "status";
  public static final String DATA_FIELD = "data";

  // VALUES
  public static final String OK = "OK";
  public static final String FAILED = "FAILED";

  public static final String HSM_LOCAL = "LocalHSM";
  /**
   * Contains the value of HSM_LOCAL plus CloudHSM, the provider name CipherBase looks up;
   * membership is case-sensitive.
   */
  public static final Set<String> HSMSupported = new HashSet<>(Arrays.asList("LocalHSM", "CloudHSM"));
}
