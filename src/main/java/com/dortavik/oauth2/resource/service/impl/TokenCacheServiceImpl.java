/*
 * Caches one token response per user key in a Guava loading cache and fetches missing ones by
 * posting a password-grant form to the SSO token endpoint. get reads through the cache and loads
 * on a miss; getNew drops the entry first, so the read that follows always calls the server;
 * flushCache empties every entry. The endpoint base URL and the client id come from the injected
 * property map, and the server's body is turned into a Response by the ResponseConverter.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.UserKey;
import com.dortavik.oauth2.resource.service.CacheService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class TokenCacheServiceImpl implements CacheService<UserKey, Response<String>> {

  private static final Logger log = LoggerFactory.getLogger(TokenCacheServiceImpl.class);

	@Resource(name = "myProperties")
	private Map<String, String> myProperties;

	private ResponseConverter responseConverter;

	private RestTemplate restTemplate;

	@Autowired
	public TokenCacheServiceImpl(@Qualifier("ssoServiceRestTemplate") final RestTemplate restTemplate,
			final ResponseConverter responseConverter) {
		this.responseConverter = responseConverter;
		this.restTemplate = restTemplate;
	}

  /**
   * Initialised before the constructor body runs, but the loader calls getAccessToken only on a
   * cache miss, after restTemplate and the converter are set. It holds at most 500 keys, and each
   * entry expires four hours after it was loaded, which forces a new fetch.
   */
  private LoadingCache<UserKey, Response<String>> tokenCache = CacheBuilder.newBuilder()
      .maximumSize(500).expireAfterWrite(4, TimeUnit.HOURS)
      .build(new CacheLoader<UserKey, Response<String>>() {
        @Override
        public Response<String> load(final UserKey key) throws Exception {
          return getAccessToken(key);
        }
      });

  @Override
  public Response<String> get(final UserKey key) {
    try {
      return tokenCache.get(key);
    } catch (final ExecutionException e) {
      return null;
    }
  }

  @Override
  public Response<String> getNew(final UserKey key) {
    // Invalidating first makes the get below miss and reload, which is how the retry executor gets
    // a token that does not come from the cache.
    tokenCache.invalidate(key);
    return get(key);
  }

  @Override
  public void flushCache() {
    tokenCache.invalidateAll();
  }

  @SuppressWarnings("rawtypes")
  private Response<String> getAccessToken(final UserKey key) {
    log.info("Fetching access token for user: {}", key.name);
    final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("client_id",
        Collections.singletonList(myProperties.get("auth.server.client.id")));
    parameters.put("grant_type", Collections.singletonList("password"));
    parameters.put("username", Collections.singletonList(key.name));
    parameters.put("password", Collections.singletonList(key.password));
    final HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    final HttpEntity<?> entity = new HttpEntity<>(parameters,headers);
    final ResponseEntity<Response> responseEntity =
        restTemplate.exchange(getUrl("/sso/token"), HttpMethod.POST, entity,
            Response.class);
    final Response<String> response = responseConverter.convert(responseEntity.getBody());
    // Throwing instead of returning keeps the failure out of the cache, because Guava stores only
    // values the loader returns, so the next get tries the server again.
    if (response.getStatus().equals(Response.RequestStatus.FAILURE)) {
      log.error("Error in fetching access token {}", response.getErrorMessage());
      throw new RuntimeException(response.getErrorMessage());
    }
    return response;
  }

  /**
   * Joins the configured base URL and the path with no separator added, so the path must start
   * with a slash, as "/sso/token" does.
   */
  private String getUrl(final String urlConstant) {
    return myProperties.get("auth.server.base.url") + urlConstant;
  }

  protected void setProperties(final Map<String, String> props) {
    myProperties = props;
  }

}
