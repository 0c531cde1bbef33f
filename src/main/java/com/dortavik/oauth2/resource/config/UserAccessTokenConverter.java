/*
 * Turns a token's claim map into an OAuth2Authentication for this resource server. It builds the
 * user part with a DefaultUserAuthenticationConverter and then copies client_id, ou, email,
 * mobile, first and last name and employee code into the request parameters, where later code can
 * read them from the OAuth2Request. Audience goes through a helper that accepts either one string
 * or a collection. Authorities are set on the request only when the token carries no user.
 */
package com.dortavik.oauth2.resource.config;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.dortavik.oauth2.resource.constants.ParameterConstant;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.UserAuthenticationConverter;

public class UserAccessTokenConverter extends DefaultAccessTokenConverter {

  /**
   * Set once in the constructor and used to build the user Authentication from the same claim map.
   */
  private UserAuthenticationConverter userTokenConverter;

  /**
   * When true, a present grant_type claim is copied into the request parameters.
   */
  private boolean includeGrantType;

  public UserAccessTokenConverter() {
    this.userTokenConverter = new DefaultUserAuthenticationConverter();
  }

  @Override
  public OAuth2Authentication extractAuthentication(Map<String, ?> map) {

    Map<String, String> parameters = new HashMap<>();
    // When present, scope must be a collection of strings, and it is copied into a new HashSet.
    // When it is missing, the scope is an empty set.
    Set<String> scope =
        map.containsKey(SCOPE)
            ? new HashSet<>((Collection<String>) map.get(SCOPE))
            : Collections.emptySet();
    
    // Returns null when the map has no user name claim, which marks a token with no user. That
    // null selects the authorities branch below.
    Authentication user = userTokenConverter.extractAuthentication(map);
    String clientId = (String) map.get(CLIENT_ID);
    // client_id is stored even when absent, as a null value in the HashMap.
    parameters.put(CLIENT_ID, clientId);
    if (includeGrantType && map.containsKey(GRANT_TYPE)) {
      parameters.put(GRANT_TYPE, (String) map.get(GRANT_TYPE));
    }
    // putting ou in parameters map
    if (map.containsKey(ParameterConstant.OU)) {
      // Each optional claim is copied only when present, so a missing claim leaves no key rather
      // than a null entry. A non-string value fails the cast with ClassCastException.
      parameters.put(ParameterConstant.OU, (String) map.get(ParameterConstant.OU));
    }
    
    // put other user details like email, first_name,last_name,employee_code etc in parameters map
    if (map.containsKey(ParameterConstant.EMAIL)) {
      parameters.put(ParameterConstant.EMAIL, (String) map.get(ParameterConstant.EMAIL));
    }
    if (map.containsKey(ParameterConstant.MOBILE)) {
      parameters.put(ParameterConstant.MOBILE, (String) map.get(ParameterConstant.MOBILE));
    }
    if (map.containsKey(ParameterConstant.FIRST_NAME)) {
      parameters.put(ParameterConstant.FIRST_NAME, (String) map.get(ParameterConstant.FIRST_NAME));
    }
    if (map.containsKey(ParameterConstant.LAST_NAME)) {
      parameters.put(ParameterConstant.LAST_NAME, (String) map.get(ParameterConstant.LAST_NAME));
    }
    if (map.containsKey(ParameterConstant.EMPLOYEE_CODE)) {
      parameters.put(
          ParameterConstant.EMPLOYEE_CODE, (String) map.get(ParameterConstant.EMPLOYEE_CODE));
    }
    
    // A missing aud claim gives an empty resource id set.
    Set<String> resourceIds = map.containsKey(AUD) ? getAudienceCustom(map) : Collections.emptySet();

    Collection<? extends GrantedAuthority> authorities = null;
    // When a user exists, its authorities stay on the user Authentication instead. Example: a map
    // with authorities ["ROLE_X"] and no user name yields one authority, ROLE_X.
    if (user == null && map.containsKey(AUTHORITIES)) {
      @SuppressWarnings("unchecked")
      String[] roles = ((Collection<String>) map.get(AUTHORITIES)).toArray(new String[0]);
      authorities = AuthorityUtils.createAuthorityList(roles);
    }
    // The request is marked approved, with no redirect URI, response types or extensions. The
    // result reports the user when there is one and otherwise acts as a client-only
    // authentication.
    OAuth2Request request =
        new OAuth2Request(parameters, clientId, authorities, true, scope, resourceIds, null, null, null);
    return new OAuth2Authentication(request, user);
  }
  
  /**
   * Example: aud "api" gives {"api"}, and aud ["a","b"] gives {"a","b"}. Any other non-collection
   * value must be a String, or the cast fails.
   */
  private Set<String> getAudienceCustom(Map<String, ?> map) {
    Object auds = map.get(AUD);
    if (auds instanceof Collection) {
      return new HashSet<>((Collection<String>) auds);
    }
    return Collections.singleton((String) auds);
  }

}
