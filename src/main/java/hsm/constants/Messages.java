/*
 * Prints one-line JSON status messages to standard output, e.g. status FAILED with data "Method
 * not found", using the field names from Constants.
 */
package hsm.constants;

import org.json.JSONObject;

public class Messages {
  public static final String ERROR_NOT_ENOUGH_ARGUMENTS = "Not enough arguments";
  public static final String HSM_NAME_NOT_SUPPORTED = "HSM is not supported";
  public static final String METHOD_NOT_FOUND = "Method not found";

  public static void printMessage(String status, String message) {
    JSONObject map = new JSONObject();
    map.put(Constants.STATUS_FIELD, status);
    map.put(Constants.DATA_FIELD, message);
    System.out.println(map);
  }
}
