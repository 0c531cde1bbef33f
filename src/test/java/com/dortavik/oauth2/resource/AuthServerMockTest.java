/*
 * Base for integration tests. Before each test, a MockRestServiceServer is rebuilt on the
 * ssoServiceRestTemplate bean, so every auth server call made through that template has to match
 * an expectation set here. The helpers build the JSON envelope with status and response or
 * errorMessage. They also stub the password-grant login, the token revoke and calls carrying TOKEN
 * as the bearer, all against AUTH_SERVER.
 */
package com.dortavik.oauth2.resource;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.web.client.RestTemplate;

/**
 * The started application with the auth server answered by a MockRestServiceServer bound to the
 * ssoServiceRestTemplate bean. Every subclass shares this one context.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AuthServerMockTest {

  /**
   * requestTo compares whole URLs, so this value has to match the auth server base URL the
   * application is configured with.
   */
  protected static final String AUTH_SERVER = "http://127.0.0.1:9090";
  /**
   * The access token every stubbed login returns. It is therefore also the bearer token and the
   * revoked token that later expectations look for.
   */
  protected static final String TOKEN = "tok";

  @Autowired
  @Qualifier("ssoServiceRestTemplate")
  protected RestTemplate restTemplate;

  /**
   * Rebuilt before each test, so subclasses that call reset or rebuild it only change the current
   * test's expectations.
   */
  protected MockRestServiceServer server;

  @BeforeEach
  void bindAuthServer() {
    // Rebuilding drops whatever expectations the previous test left behind. Binding replaces the
    // template's request factory, so no real HTTP leaves through this template.
    server = MockRestServiceServer.bindTo(restTemplate).build();
  }

  protected static String ok(String responseJson) {
    // For example, ok("\"x\"") gives {"status":"SUCCESS","response":"x"}. The argument is inserted
    // raw, so it must already be valid JSON.
    return "{\"status\":\"SUCCESS\",\"response\":" + responseJson + "}";
  }

  protected static String failure(String message) {
    // The message is inserted without escaping, so it must not contain quotes or backslashes.
    return "{\"status\":\"FAILURE\",\"errorMessage\":\"" + message + "\"}";
  }

  /** The password grant of username, answered with TOKEN. */
  protected void expectLogin(String username) {
    // formDataContains checks only the listed fields, so the password and any other form fields
    // the login sends are not matched.
    server.expect(requestTo(AUTH_SERVER + "/sso/token")).andExpect(method(HttpMethod.POST))
        .andExpect(content().formDataContains(Map.of("grant_type", "password",
            "username", username, "client_id", "security-service")))
        .andRespond(withSuccess(ok("{\"access_token\":\"" + TOKEN + "\"}"),
            MediaType.APPLICATION_JSON));
  }

  protected void expectRevoke() {
    // The revoke is a DELETE with the token in the path, answered with an empty 200.
    server.expect(requestTo(AUTH_SERVER + "/oauth/revoke/" + TOKEN))
        .andExpect(method(HttpMethod.DELETE)).andRespond(withSuccess());
  }

  /** A call made with TOKEN as the bearer; the caller adds its matchers and reply. */
  protected ResponseActions expectCall(HttpMethod httpMethod, String pathAndQuery) {
    // Only the URL, method and bearer header are checked. Any query string is part of pathAndQuery
    // and has to appear in exactly the order the code builds it.
    return server.expect(requestTo(AUTH_SERVER + pathAndQuery)).andExpect(method(httpMethod))
        .andExpect(header(HttpHeaders.AUTHORIZATION, "Bearer " + TOKEN));
  }

  protected static ResponseCreator json(String body) {
    // Wraps a body as a 200 reply with a JSON content type.
    return withSuccess(body, MediaType.APPLICATION_JSON);
  }
}
