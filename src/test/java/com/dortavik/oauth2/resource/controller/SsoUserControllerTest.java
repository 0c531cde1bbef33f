/*
 * Drives the SsoUserController routes through MockMvc against the full application, with auth
 * server traffic stubbed in order. Routes that take an admin's username and password are expected
 * to log in with them, make one call with the resulting bearer token, then revoke it. Every route
 * is expected to reply with HTTP 200 and a status envelope, even on failure. Validation failures
 * are expected to answer without any auth server call, since an unexpected request fails the test.
 */
package com.dortavik.oauth2.resource.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortavik.oauth2.resource.AuthServerMockTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.web.client.RestTemplate;

class SsoUserControllerTest extends AuthServerMockTest {

  /**
   * A JSON fragment holding the admin's credentials, spliced into request bodies at the top level
   * beside ldapUser or the permission fields.
   */
  private static final String ADMIN = "\"username\":\"admin@dortavik.com\",\"password\":\"admin-pass\"";

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private RemoteTokenServices tokenServices;

  private void expectReply(ResultActions result, String status, String response) throws Exception {
    // Failures also arrive as HTTP 200. The envelope's status decides whether the expected text is
    // read from response or from errorMessage.
    result.andExpect(status().isOk())
        .andExpect(MockMvcResultMatchers.jsonPath("$.status").value(status))
        .andExpect(MockMvcResultMatchers.jsonPath(
            status.equals("SUCCESS") ? "$.response" : "$.errorMessage").value(response));
    // Fails if any expected auth server call was never made.
    server.verify();
  }

  @Test
  void userReplyHoldsTheClaimsThatTheAuthServerReportsForTheToken() throws Exception {
    // RemoteTokenServices uses its own RestTemplate, not ssoServiceRestTemplate, so the
    // check-token call needs a second mock. That mock is bound to a template set on the shared
    // bean, and the template stays set for later tests in the same context.
    RestTemplate checkTokenTemplate = new RestTemplate();
    MockRestServiceServer checkToken = MockRestServiceServer.bindTo(checkTokenTemplate).build();
    tokenServices.setRestTemplate(checkTokenTemplate);
    checkToken.expect(requestTo(AUTH_SERVER + "/oauth/check_token"))
        .andExpect(method(HttpMethod.POST))
        .andExpect(content().formDataContains(Map.of("token", TOKEN)))
        .andRespond(json("{\"user_name\":\"maya@dortavik.com\",\"client_id\":\"security-service\","
            + "\"scope\":[\"read\"],\"authorities\":[\"viewers\"],\"aud\":[\"oauth2-resource\"],"
            + "\"ou\":\"hierarchy-users\",\"email\":\"maya@dortavik.com\",\"mobile\":\"900\","
            + "\"first_name\":\"Maya\",\"last_name\":\"Manager\",\"employee_code\":\"E002\"}"));

    // Compared strictly: the reply holds exactly the kept claims plus authorities, client_id,
    // scope and authenticated, and no other fields.
    mockMvc.perform(get("/user").header(HttpHeaders.AUTHORIZATION, "Bearer " + TOKEN))
        .andExpect(status().isOk())
        .andExpect(MockMvcResultMatchers.content().json("{\"user_name\":\"maya@dortavik.com\","
            + "\"ou\":\"hierarchy-users\",\"email\":\"maya@dortavik.com\",\"mobile\":\"900\","
            + "\"first_name\":\"Maya\",\"last_name\":\"Manager\",\"employee_code\":\"E002\","
            + "\"authorities\":[\"viewers\"],\"client_id\":\"security-service\","
            + "\"scope\":[\"read\"],\"authenticated\":true}", true));
    checkToken.verify();
    // With no Authorization header, no token is extracted and the protected route answers 401.
    mockMvc.perform(get("/user")).andExpect(status().isUnauthorized());
  }

  @Test
  void createUserSendsTheLowercasedUserWithTheAdminsToken() throws Exception {
    expectLogin("admin@dortavik.com");
    expectCall(HttpMethod.POST, "/user").andExpect(jsonPath("$.name").value("nia@dortavik.com"))
        .andRespond(json(ok("{\"name\":\"nia@dortavik.com\"}")));
    expectRevoke();
    expectReply(mockMvc.perform(post("/create-user").contentType(MediaType.APPLICATION_JSON)
        .content("{" + ADMIN + ",\"ldapUser\":{\"name\":\"Nia@Dortavik.com\",\"firstName\":\"Nia\","
            + "\"lastName\":\"Rao\",\"ou\":\"dortavik-users\"}}")), "SUCCESS", "nia@dortavik.com");
  }

  @Test
  void createUserWithAnEmptyFieldCallsNothing() throws Exception {
    // ou is empty, so validation fails before login; with no expectations set, any auth server
    // request would fail the test.
    expectReply(mockMvc.perform(post("/create-user").contentType(MediaType.APPLICATION_JSON)
            .content("{" + ADMIN + ",\"ldapUser\":{\"name\":\"nia@dortavik.com\",\"firstName\":\"Nia\","
                + "\"lastName\":\"Rao\",\"ou\":\"\"}}")),
        "FAILURE", "Name, Email and Category are required");
  }

  @Test
  void updateUserPutsTheUserAndRequiresAnEmail() throws Exception {
    expectLogin("admin@dortavik.com");
    expectCall(HttpMethod.PUT, "/user").andExpect(jsonPath("$.role").value("Analyst"))
        .andRespond(json(ok("{\"name\":\"nia@dortavik.com\"}")));
    expectRevoke();
    expectReply(mockMvc.perform(put("/update-user").contentType(MediaType.APPLICATION_JSON)
        .content("{" + ADMIN + ",\"ldapUser\":{\"name\":\"nia@dortavik.com\",\"role\":\"Analyst\"}}")),
        "SUCCESS", "nia@dortavik.com");

    // reset clears the consumed expectations, so the second request is checked to make no call at
    // all.
    server.reset();
    // An empty name gives this message, which differs from create-user's message.
    expectReply(mockMvc.perform(put("/update-user").contentType(MediaType.APPLICATION_JSON)
        .content("{" + ADMIN + ",\"ldapUser\":{\"name\":\"\"}}")), "FAILURE", "Email is required");
  }

  @Test
  void checkUserPassesOnTheServersError() throws Exception {
    expectLogin("admin@dortavik.com");
    // An auth server failure that arrives with HTTP 200 is passed through as the route's
    // errorMessage, and the token is still revoked.
    expectCall(HttpMethod.GET, "/user?cn=ghost@dortavik.com")
        .andRespond(json(failure("No such user with the cn exists")));
    expectRevoke();
    expectReply(mockMvc.perform(get("/check-user").param("username", "admin@dortavik.com")
            .param("password", "admin-pass").param("email", "ghost@dortavik.com")),
        "FAILURE", "No such user with the cn exists");
  }

  @Test
  void userPermissionAddsAndRemovesOneGroup() throws Exception {
    // One body serves both directions. PUT forwards its fields as a form and DELETE as a query
    // string.
    String body = "{" + ADMIN + ",\"groupCn\":\"viewers\",\"groupOu\":\"hierarchy-users\","
        + "\"userCn\":\"nia@dortavik.com\"}";
    expectLogin("admin@dortavik.com");
    expectCall(HttpMethod.PUT, "/user-permission").andExpect(content().formDataContains(
            Map.of("groupCn", "viewers", "groupOu", "hierarchy-users", "userCn", "nia@dortavik.com")))
        .andRespond(json(ok("\"nia@dortavik.com\"")));
    expectRevoke();
    expectReply(mockMvc.perform(put("/user-permission").contentType(MediaType.APPLICATION_JSON)
        .content(body)), "SUCCESS", "nia@dortavik.com");

    server.reset();
    expectLogin("admin@dortavik.com");
    // For DELETE the fields become query parameters in the order groupCn, groupOu, userCn.
    expectCall(HttpMethod.DELETE,
        "/user-permission?groupCn=viewers&groupOu=hierarchy-users&userCn=nia@dortavik.com")
        .andRespond(json(ok("\"nia@dortavik.com\"")));
    expectRevoke();
    expectReply(mockMvc.perform(delete("/user-permission").contentType(MediaType.APPLICATION_JSON)
        .content(body)), "SUCCESS", "nia@dortavik.com");
  }

  @Test
  void accessTokenGivesTheTokenOrTheServersMessage() throws Exception {
    // access-token only logs in and returns the token without using it, so no revoke is expected;
    // one would fail the test as unexpected.
    expectLogin("maya@dortavik.com");
    expectReply(mockMvc.perform(post("/access-token").param("username", "maya@dortavik.com")
        .param("password", "maya-pass")), "SUCCESS", TOKEN);

    server.reset();
    // This matches any request to the token URL, whatever its form, and answers with a failure
    // envelope.
    server.expect(requestTo(AUTH_SERVER + "/sso/token"))
        .andRespond(json(failure("Authentication Failure")));
    expectReply(mockMvc.perform(post("/access-token").param("username", "maya@dortavik.com")
        .param("password", "wrong")), "FAILURE", "Authentication Failure");
  }

  @Test
  void checkTokenGivesTheUserNameOrCheckTokenFailed() throws Exception {
    // check-token posts the access_token parameter as the token field through
    // ssoServiceRestTemplate. The request carries no Authorization header and still gets 200.
    server.expect(requestTo(AUTH_SERVER + "/oauth/check_token"))
        .andExpect(content().formDataContains(Map.of("token", TOKEN)))
        .andRespond(json("{\"user_name\":\"maya@dortavik.com\"}"));
    expectReply(mockMvc.perform(get("/check-token").param("access_token", TOKEN)),
        "SUCCESS", "maya@dortavik.com");

    server.reset();
    // A server error becomes the fixed message Check token failed instead of an exception.
    server.expect(requestTo(AUTH_SERVER + "/oauth/check_token")).andRespond(withServerError());
    expectReply(mockMvc.perform(get("/check-token").param("access_token", "bad")),
        "FAILURE", "Check token failed");
  }

  @Test
  void revokeTokenRevokesTheGivenToken() throws Exception {
    // The token comes from the access_token parameter, and no login is made.
    expectRevoke();
    mockMvc.perform(delete("/revoke-token").param("access_token", TOKEN))
        .andExpect(status().isOk());
    server.verify();
  }

  @Test
  void updateEmailSendsTheOldAndNewEmail() throws Exception {
    expectLogin("admin@dortavik.com");
    // update-email is a GET on this side but a PUT with a form on the auth server.
    expectCall(HttpMethod.PUT, "/user-name").andExpect(content().formDataContains(
            Map.of("oldEmail", "nia@dortavik.com", "newEmail", "nia.rao@dortavik.com")))
        .andRespond(json(ok("{\"name\":\"nia.rao@dortavik.com\"}")));
    expectRevoke();
    expectReply(mockMvc.perform(get("/update-email").param("username", "admin@dortavik.com")
            .param("password", "admin-pass").param("oldEmail", "nia@dortavik.com")
            .param("newEmail", "nia.rao@dortavik.com")), "SUCCESS", "nia.rao@dortavik.com");
  }

  @Test
  void updateEmailCategorySendsTheCategoriesOfTheUserTypes() throws Exception {
    expectLogin("admin@dortavik.com");
    // Categories arrive as enum names and leave as ou values: DORTAVIK_USER becomes dortavik-users
    // and PILOT becomes pilots.
    expectCall(HttpMethod.PUT, "/user-name-category").andExpect(content().formDataContains(
            Map.of("oldEmail", "nia@dortavik.com", "oldOu", "dortavik-users",
                "newEmail", "nia@dortavik.com", "newOu", "pilots")))
        .andRespond(json(ok("{\"name\":\"nia@dortavik.com\"}")));
    expectRevoke();
    expectReply(mockMvc.perform(get("/update-email-category")
            .param("username", "admin@dortavik.com").param("password", "admin-pass")
            .param("oldEmail", "nia@dortavik.com").param("oldCategory", "DORTAVIK_USER")
            .param("newEmail", "nia@dortavik.com").param("newCategory", "PILOT")),
        "SUCCESS", "nia@dortavik.com");
  }
}
