/*
 * Wires the resource-server side of OAuth2. A request's bearer token is taken from the
 * Authorization header and handed to the OAuth2AuthenticationManager. The manager passes it to
 * RemoteTokenServices, which sends it to the auth server's check-token URL with this service's
 * client id and secret and turns the reply into an authentication through
 * UserAccessTokenConverter. The four property-backed settings feed both that check and the
 * myProperties map. openAccessUrlPatterns decides which paths skip authentication.
 */
package com.dortavik.oauth2.resource.config;

import com.dortavik.oauth2.resource.constants.KeyConstants;
import com.dortavik.oauth2.resource.constants.PropertiesConstant;
import com.dortavik.oauth2.resource.constants.UrlConstant;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationManager;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.web.client.RestTemplate;

/**
 * Checks bearer tokens at the auth server and provides the beans that the services inject: the
 * auth server settings, its RestTemplate and the ObjectMapper for its replies.
 */
@Configuration
@EnableResourceServer
public class ResourceServerConfig extends ResourceServerConfigurerAdapter {

  /**
   * Each placeholder has no default, so the context fails to start if its property is missing.
   */
  @Value("${" + PropertiesConstant.AUTH_SERVER_BASE_URL + "}")
  private String authServerBaseUrl;

  @Value("${" + PropertiesConstant.AUTH_SERVER_CLIENT_ID + "}")
  private String authServerClientId;

  @Value("${" + PropertiesConstant.AUTH_SERVER_CLIENT_SECRET + "}")
  private String authServerClientSecret;

  /**
   * Holds several Ant patterns in one string. configure(HttpSecurity) splits it by
   * KeyConstants.COMMA_SIGN and does not trim the pieces, so whitespace around a separator stays
   * part of the pattern.
   */
  @Value("${" + PropertiesConstant.OPEN_ACCESS_URL_PATTERNS + "}")
  private String openAccessUrlPatterns;

  @Bean(name = "myProperties")
  public Map<String, String> myProperties() {
    // Keyed by the same PropertiesConstant names that the @Value fields read, so a bean that
    // injects this map can look up each setting by its property name.
    Map<String, String> properties = new HashMap<>();
    properties.put(PropertiesConstant.AUTH_SERVER_BASE_URL, authServerBaseUrl);
    properties.put(PropertiesConstant.AUTH_SERVER_CLIENT_ID, authServerClientId);
    properties.put(PropertiesConstant.AUTH_SERVER_CLIENT_SECRET, authServerClientSecret);
    properties.put(PropertiesConstant.OPEN_ACCESS_URL_PATTERNS, openAccessUrlPatterns);
    return properties;
  }

  @Bean(name = "ssoServiceRestTemplate")
  public RestTemplate ssoServiceRestTemplate() {
    // A RestTemplate with default settings. The tests bind a MockRestServiceServer to this bean by
    // name, which is how every auth server call sent through it gets stubbed.
    return new RestTemplate();
  }

  @Bean(name = "ssoServiceObjectMapper")
  public ObjectMapper ssoServiceObjectMapper() {
    // Unknown fields in auth server replies are skipped instead of failing deserialization; the
    // service test relies on this for the extra size field in a team reply.
    return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Bean
  public RemoteTokenServices tokenServices() {
    RemoteTokenServices tokenServices = new RemoteTokenServices();
    // The check-token URL is the base URL with UrlConstant.CHECK_TOKEN_URL appended.
    tokenServices.setCheckTokenEndpointUrl(authServerBaseUrl + UrlConstant.CHECK_TOKEN_URL);
    tokenServices.setClientId(authServerClientId);
    tokenServices.setClientSecret(authServerClientSecret);
    // The converter decides which check-token claims become user authorities and which become
    // request parameters.
    tokenServices.setAccessTokenConverter(new UserAccessTokenConverter());
    return tokenServices;
  }

  /**
   * Primary, so that SecurityConfig's parent manager is this one and not its own bean.
   */
  @Bean(name = "authenticationManager")
  @Primary
  public AuthenticationManager authenticationManager() {
    OAuth2AuthenticationManager authenticationManager = new OAuth2AuthenticationManager();
    // Inside a @Configuration class this call goes through the proxy. The manager therefore gets
    // the same RemoteTokenServices singleton that the controller test autowires and gives its own
    // RestTemplate.
    authenticationManager.setTokenServices(tokenServices());
    return authenticationManager;
  }

  /**
   * Tokens come from the Authorization header only: routes such as /check-token and /revoke-token
   * take an access_token parameter as data, which must not be checked as the caller's token.
   */
  @Override
  public void configure(ResourceServerSecurityConfigurer resources) {
    // The anonymous extractor overrides extractToken and consults only extractHeaderToken.
    resources.authenticationManager(authenticationManager()).tokenExtractor(new BearerTokenExtractor() {
      @Override
      protected String extractToken(HttpServletRequest request) {
        return extractHeaderToken(request);
      }
    });
  }

  @Override
  public void configure(HttpSecurity http) throws Exception {
    // Open patterns are matched first and permitted. Every other request needs a valid token, so a
    // call without a bearer header gets 401, as the controller test checks for /user.
    http.authorizeRequests()
        .antMatchers(openAccessUrlPatterns.split(KeyConstants.COMMA_SIGN)).permitAll()
        .anyRequest().authenticated();
  }
}
