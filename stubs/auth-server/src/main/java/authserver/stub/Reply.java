/*
 * Builds SUCCESS or FAILURE replies, keys always in one order.
 */
package authserver.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the auth server: its reply envelope {response, status, errorMessage}.
 */
final class Reply {

  private Reply() {
  }

  static Map<String, Object> ok(Object response) {
    return of(response, "SUCCESS", null);
  }

  static Map<String, Object> fail(String errorMessage) {
    return of(null, "FAILURE", errorMessage);
  }

  private static Map<String, Object> of(Object response, String status, String errorMessage) {
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("response", response);
    reply.put("status", status);
    reply.put("errorMessage", errorMessage);
    return reply;
  }
}
