/*
 * Serves a token flow over HTTP: the password grant and the OTP sign-up both end in
 * Store.issueToken and tokenBody, check_token maps a token back through Store to its user's
 * claims, and the two delete endpoints hand off to Store.revoke or Store.revokeAll. The OTP is
 * compared with the stub.otp setting rather than anything sent to the mobile number, and the
 * scopes in every token body and claim set come from stub.scopes.
 */
package authserver.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the auth server: the password grant, token check and revocation, and sign-up by
 * one-time password.
 */
@RestController
public class TokenController {

  private final Store store;

  @Value("${stub.otp}")
  private String otp;

  @Value("${stub.scopes}")
  private List<String> scopes;

  @Value("${stub.resource-ids}")
  private List<String> resourceIds;

  public TokenController(Store store) {
    this.store = store;
  }

  @PostMapping("/sso/token")
  public Map<String, Object> token(@RequestParam("client_id") String clientId,
      @RequestParam("grant_type") String grantType, @RequestParam String username,
      @RequestParam String password) {
    Store.User user = store.users.get(username);
    if (!"password".equals(grantType) || user == null || !password.equals(user.password)) {
      return Reply.fail("Authentication Failure");
    }
    return Reply.ok(tokenBody(store.issueToken(user.name, clientId)));
  }

  private Map<String, Object> tokenBody(String token) {
    Map<String, Object> body = new HashMap<>();
    body.put("access_token", token);
    body.put("token_type", "bearer");
    body.put("scope", String.join(" ", scopes));
    return body;
  }

  @PostMapping("/oauth/check_token")
  public ResponseEntity<Map<String, Object>> checkToken(@RequestParam String token) {
    Store.User user = store.tokenUser(token);
    Map<String, Object> claims = new HashMap<>();
    if (user == null) {
      claims.put("error", "invalid_token");
      return ResponseEntity.badRequest().body(claims);
    }
    claims.put("user_name", user.name);
    claims.put("client_id", store.tokenClient(token));
    claims.put("scope", scopes);
    claims.put("aud", resourceIds);
    claims.put("authorities", store.groupsOf(user));
    claims.put("ou", user.ou);
    claims.put("email", user.name);
    claims.put("mobile", user.contactNumber);
    claims.put("first_name", user.firstName);
    claims.put("last_name", user.lastName);
    claims.put("employee_code", user.employeeCode);
    claims.put("active", true);
    return ResponseEntity.ok(claims);
  }

  @DeleteMapping("/oauth/revoke/{accessToken}")
  public Map<String, Object> revoke(@PathVariable String accessToken) {
    return store.revoke(accessToken) ? Reply.ok(accessToken) : Reply.fail("invalid_token");
  }

  @DeleteMapping("/session-reset-user")
  public Map<String, Object> resetSessions(@RequestParam String username) {
    return Reply.ok(store.revokeAll(username));
  }

  /**
   * The real server sends the one-time password by SMS; here it is the stub.otp setting. A new
   * email is registered in the category given as ou.
   */
  @PostMapping({"/verifyOtpAndRegisterUserAndGetAccessToken",
      "/verifyOtpAndRegisterUserWithTenantIdAndGetAuthToken"})
  public Map<String, Object> verifyOtp(@RequestParam String mobile, @RequestParam String otp,
      @RequestParam("client_id") String clientId, @RequestParam String email,
      @RequestParam(name = "first_name", required = false) String firstName,
      @RequestParam(name = "last_name", required = false) String lastName,
      @RequestParam String ou) {
    if (!this.otp.equals(otp)) {
      return Reply.fail("Invalid OTP");
    }
    Store.User user = store.users.get(email.toLowerCase());
    if (user == null) {
      user = new Store.User();
      user.name = email.toLowerCase();
      user.contactNumber = mobile;
      user.firstName = firstName;
      user.lastName = lastName;
      user.ou = ou;
      if (store.clashes(user, null)) {
        return Reply.fail(Store.USER_EXISTS);
      }
      store.users.put(user.name, user);
    } else if (!mobile.equals(user.contactNumber)) {
      return Reply.fail("Mobile number does not match the email");
    }
    return Reply.ok(tokenBody(store.issueToken(user.name, clientId)));
  }
}
