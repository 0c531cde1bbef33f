/*
 * Checks how UserAccessTokenConverter turns a check-token reply map into an OAuth2Authentication,
 * without a Spring context. A user token is expected to put its authorities on the user
 * authentication and keep the user detail claims as request parameters. A client-only token has no
 * user part and keeps its authorities on the request.
 */
package com.dortavik.oauth2.resource.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

class UserAccessTokenConverterTest {

  private final UserAccessTokenConverter converter = new UserAccessTokenConverter();

  @Test
  void userDetailClaimsBecomeRequestParametersBesideTheUser() {
    Map<String, Object> claims = new HashMap<>();
    claims.put("user_name", "maya@dortavik.com");
    claims.put("client_id", "security-service");
    claims.put("scope", List.of("read"));
    claims.put("authorities", List.of("viewers"));
    // aud as a list gives several resource ids; the second test sends it as a single string
    // instead.
    claims.put("aud", List.of("oauth2-resource", "reports"));
    claims.put("ou", "hierarchy-users");
    claims.put("email", "maya@dortavik.com");
    claims.put("mobile", "900");
    claims.put("first_name", "Maya");
    claims.put("last_name", "Manager");
    claims.put("employee_code", "E002");

    OAuth2Authentication authentication = converter.extractAuthentication(claims);
    OAuth2Request request = authentication.getOAuth2Request();

    // The name comes from user_name, which is what makes a user authentication present.
    assertThat(authentication.getName()).isEqualTo("maya@dortavik.com");
    assertThat(AuthorityUtils.authorityListToSet(authentication.getAuthorities()))
        .containsExactly("viewers");
    // With a user present, the authorities go to the user authentication and the request's list
    // stays empty.
    assertThat(request.getAuthorities()).isEmpty();
    // containsOnly fixes which claims become parameters: client_id and the user detail claims.
    // user_name, scope, authorities and aud are not among them.
    assertThat(request.getRequestParameters()).containsOnly(Map.entry("client_id", "security-service"),
        Map.entry("ou", "hierarchy-users"), Map.entry("email", "maya@dortavik.com"),
        Map.entry("mobile", "900"), Map.entry("first_name", "Maya"),
        Map.entry("last_name", "Manager"), Map.entry("employee_code", "E002"));
    assertThat(request.getScope()).containsExactly("read");
    assertThat(request.getResourceIds()).containsExactlyInAnyOrder("oauth2-resource", "reports");
  }

  @Test
  void aClientTokenKeepsItsAuthoritiesOnTheRequestAndASingleAud() {
    OAuth2Authentication authentication = converter.extractAuthentication(Map.of(
        "client_id", "reports", "authorities", List.of("ROLE_CLIENT"), "aud", "oauth2-resource"));

    // Without a user_name claim there is no user authentication.
    assertThat(authentication.getUserAuthentication()).isNull();
    assertThat(AuthorityUtils.authorityListToSet(authentication.getOAuth2Request().getAuthorities()))
        .containsExactly("ROLE_CLIENT");
    assertThat(authentication.getOAuth2Request().getResourceIds()).containsExactly("oauth2-resource");
    // A missing scope claim gives an empty scope set, not null.
    assertThat(authentication.getOAuth2Request().getScope()).isEmpty();
  }
}
