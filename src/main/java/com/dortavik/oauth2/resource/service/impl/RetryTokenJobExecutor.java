/*
 * Runs a caller's function with a cached access token, and runs it once more with a freshly
 * fetched token when it answers with an authentication failure. The wrapper built in
 * executeGenericInternal passes a failed token fetch straight back without calling the function,
 * and turns an auth-failure result into a RetryException. executeWithRetry catches that exception,
 * refetches the token through getNew and tries again. Once the retries run out, it hands back the
 * last response.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.UserKey;
import com.dortavik.oauth2.resource.service.CacheService;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetryTokenJobExecutor {

  private static final Logger log = LoggerFactory.getLogger(RetryTokenJobExecutor.class);

  /**
   * Compared by exact equality with a failure response's error message, and only that message
   * causes a retry.
   */
  protected static final String AUTH_FAIL_ERROR = "Authentication Failure";

  private CacheService<UserKey, Response<String>> cacheService;

  @Autowired
  public RetryTokenJobExecutor(final CacheService<UserKey, Response<String>> cacheService) {
    this.cacheService = cacheService;
  }

  public <T> Response<T> executeGeneric(final Function<Response<String>, Response<T>> func,
      final UserKey key) {
    return executeGenericInternal(func, key, null);
  }

  public Response<String> execute(final Function<Response<String>, Response<String>> func,
      final UserKey key) {
    return executeGenericInternal(func, key, String.class);
  }

  /**
   * clazz only decides whether a failed token response may be returned as it is; executeGeneric
   * passes null, so it gets a new response with a null body and the status and error message
   * copied over.
   */
  @SuppressWarnings("unchecked")
  private <T> Response<T> executeGenericInternal(
      final Function<Response<String>, Response<T>> func, final UserKey key, final Class<T> clazz) {
    return (Response<T>) executeInternal((final Response<String> tokenResp) -> {
      // As token itself is not fetched,
      // handle it as mentioned in if-else
      if (tokenResp.getStatus() == Response.RequestStatus.FAILURE) {
        if (clazz != null && clazz.equals(String.class)) {
          return tokenResp;
        } else {
          return new Response<T>(null, tokenResp.getStatus(), tokenResp.getErrorMessage());
        }
      } else {
        final Response<T> resp = func.apply(tokenResp);
        if (resp.getStatus() == Response.RequestStatus.FAILURE
            && AUTH_FAIL_ERROR.equals(resp.getErrorMessage())) {
          throw new RetryException(resp);
        } else {
          return resp;
        }
      }
    }, key);
  }

  private <T> T executeInternal(final Function<Response<String>, T> func, final UserKey key) {
    return executeWithRetry(func, key, 1, true);
  }

  @SuppressWarnings("unchecked")
  private <T> T executeWithRetry(final Function<Response<String>, T> func, final UserKey key,
      int retryCount, final boolean useCache) {
    Response<String> tokenResp = null;
    if (useCache) {
      tokenResp = cacheService.get(key);
    } else {
      tokenResp = cacheService.getNew(key);
    }
    try {
      return func.apply(tokenResp);
    } catch (final RetryException ex) {
      log.info("Retrying for user - {}, count - {}", key.name, retryCount);
      // Starting from 1, the first catch lowers the count to 0 and retries without the cache; a
      // second auth failure lowers it to -1 and returns that failure, so func runs at most twice.
      if (--retryCount >= 0) {
        return executeWithRetry(func, key, retryCount, false);
      } else {
        log.warn("Unexpeced retrycount for - {}", key.name);
        return (T) ex.getLastResp();
      }
    }
  }

}
