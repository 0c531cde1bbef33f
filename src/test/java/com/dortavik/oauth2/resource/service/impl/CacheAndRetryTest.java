/*
 * Tests the Hazelcast-backed cache factory and the retry executor that gets a token from the auth
 * server's /sso/token endpoint and runs a job with it. When the job replies "Authentication
 * Failure", the executor gets a fresh token and runs the job once more. The job helper replays
 * scripted errors in order and records each token it receives, so each test checks both the final
 * response and the order of tokens used. Every expected token call is queued on the inherited mock
 * server, and verify checks that each queued call was made.
 */
package com.dortavik.oauth2.resource.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;

import com.dortavik.oauth2.resource.AuthServerMockTest;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.UserKey;
import com.dortavik.oauth2.resource.service.CacheFactory;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CacheAndRetryTest extends AuthServerMockTest {

  @Autowired
  private CacheFactory cacheFactory;

  @Autowired
  private RetryTokenJobExecutor retryTokenJobExecutor;

  @Test
  void cacheFactoryPutsGetsAndRemovesValuesInTheClusterMapWithItsTimeToLive() {
    cacheFactory.putParameterValueForKey("location", "Pune");

    assertThat(cacheFactory.getParameterValueForKey("location")).isEqualTo("Pune");
    // The cast needs the cache map to be a Hazelcast IMap, and 3600_000 ms is one hour.
    assertThat(((IMap<String, Object>) cacheFactory.getCacheMap()).getEntryView("location")
        .getTtl()).isEqualTo(3600_000L);
    cacheFactory.removeParameterForKey("location");
    assertThat(cacheFactory.getParameterValueForKey("location")).isNull();
  }

  @Test
  void cacheFactorySkipsEmptyKeysAndValues() {
    // An empty key, an empty value and a null value are each expected to be dropped without error
    // rather than stored.
    cacheFactory.putParameterValueForKey("", "Pune");
    cacheFactory.putParameterValueForKey("empty", "");
    cacheFactory.putParameterValueForKey("none", null);

    assertThat(cacheFactory.getCacheMap()).doesNotContainKeys("", "empty", "none");
  }

  /**
   * Each call to the token endpoint uses up one of these expectations: a form with this username
   * and password "pw", answered by JSON carrying the given access_token.
   */
  private void expectToken(String username, String token) {
    server.expect(requestTo(AUTH_SERVER + "/sso/token"))
        .andExpect(content().formDataContains(Map.of("username", username, "password", "pw")))
        .andRespond(json(ok("{\"access_token\":\"" + token + "\"}")));
  }

  /** A job that answers each token with the next of the given replies and records the token. */
  private static Function<Response<String>, Response<String>> job(
      List<String> tokens, String... errors) {
    return tokenResponse -> {
      tokens.add(tokenResponse.getResponse());
      // The nth run uses errors[n-1]. With ("Authentication Failure", null), the first run fails
      // and the second returns "done". A run beyond the scripted replies throws
      // ArrayIndexOutOfBoundsException, so an unexpected extra run fails the test.
      String error = errors[tokens.size() - 1];
      return error == null
          ? new Response<>("done", Response.RequestStatus.SUCCESS, null)
          : new Response<>(null, Response.RequestStatus.FAILURE, error);
    };
  }

  @Test
  void anAuthenticationFailureGetsAFreshTokenAndOneMoreRun() {
    UserKey key = new UserKey("retry@dortavik.com", "pw");
    expectToken("retry@dortavik.com", "old");
    expectToken("retry@dortavik.com", "fresh");
    List<String> tokens = new ArrayList<>();

    // Token "old" fails, so the executor fetches "fresh" and reruns the job, which succeeds.
    Response<String> response =
        retryTokenJobExecutor.execute(job(tokens, "Authentication Failure", null), key);

    assertThat(response.getResponse()).isEqualTo("done");
    assertThat(tokens).containsExactly("old", "fresh");
    server.verify();

    tokens.clear();
    // No token call is queued now, yet the job sees "fresh", so the refreshed token was cached,
    // and a new but equal UserKey finds it. The (String) cast passes a one-element array holding
    // null instead of a null array.
    retryTokenJobExecutor.execute(job(tokens, (String) null), new UserKey("retry@dortavik.com", "pw"));
    assertThat(tokens).containsExactly("fresh");
  }

  @Test
  void theRetryHappensOnceAndOnlyForAnAuthenticationFailure() {
    expectToken("twice@dortavik.com", "first");
    expectToken("twice@dortavik.com", "second");
    List<String> tokens = new ArrayList<>();

    // The job fails twice in a row but is retried only once, so the second failure is returned and
    // the scripted null is never reached.
    Response<String> response = retryTokenJobExecutor.execute(
        job(tokens, "Authentication Failure", "Authentication Failure", null),
        new UserKey("twice@dortavik.com", "pw"));

    assertThat(response.getErrorMessage()).isEqualTo("Authentication Failure");
    assertThat(tokens).containsExactly("first", "second");
    server.verify();

    // Reset clears the used expectations. A different user keeps any cached token out of the next
    // run.
    server.reset();
    expectToken("other@dortavik.com", "only");
    tokens.clear();
    // A failure other than authentication returns at once, after a single token and a single run.
    response = retryTokenJobExecutor.executeGeneric(job(tokens, "No such user", null),
        new UserKey("other@dortavik.com", "pw"));
    assertThat(response.getErrorMessage()).isEqualTo("No such user");
    assertThat(tokens).containsExactly("only");
    server.verify();
  }
}
