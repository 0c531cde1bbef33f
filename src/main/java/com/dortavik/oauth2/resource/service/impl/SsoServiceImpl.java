/*
 * Acts as the client side of a remote auth and user-directory server. Most public operations sign
 * in with the caller's username and password through getUserAccessToken, make one or more REST
 * calls with the resulting bearer token, and revoke that token in a finally block before
 * returning, so a token is revoked even when a step fails or throws. Each public method has a
 * private helper that builds the headers, query string or body, calls restTemplate, and hands the
 * raw Response body to responseConverter for typing. The base URL and client id come from the
 * shared myProperties map. The OTP registration methods and revokeSessionsOfUser do not fetch a
 * token of their own.
 */
package com.dortavik.oauth2.resource.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.dto.AlertUserDetailsDTO;
import com.dortavik.oauth2.resource.dto.ReportingManagerDTO;
import com.dortavik.oauth2.resource.dto.SpecificDepartmentDTO;
import com.dortavik.oauth2.resource.dto.TeamDTO;
import com.dortavik.oauth2.resource.dto.TeamUserListDTO;
import com.dortavik.oauth2.resource.dto.UserTeamDTO;
import com.dortavik.oauth2.resource.enums.LoginUserType;
import com.dortavik.oauth2.resource.model.CreateUserBody;
import com.dortavik.oauth2.resource.model.LdapGroup;
import com.dortavik.oauth2.resource.model.LdapSpecificDepartment;
import com.dortavik.oauth2.resource.model.LdapUser;
import com.dortavik.oauth2.resource.model.TeamUser;
import com.dortavik.oauth2.resource.model.UpdateGroupBody;
import com.dortavik.oauth2.resource.service.SsoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.naming.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Keeps no per-call state in fields; every method works only from its arguments and the four
 * injected beans.
 */
@Service
@Configuration
public class SsoServiceImpl implements SsoService {

  private static final Logger log = LoggerFactory.getLogger(SsoServiceImpl.class);

  /**
   * Configuration map looked up by bean name. The code reads two keys from it:
   * "auth.server.base.url" in getUrl and "auth.server.client.id" in getUserAccessToken.
   */
  @Resource(name = "myProperties")
  private Map<String, String> myProperties;

  /**
   * Turns the raw Response bodies that restTemplate reads into the typed Response values the
   * methods return, through convert, convertTo, convertListTo and convertList.
   */
  @Autowired
  private ResponseConverter responseConverter;

  /**
   * Used only by getGroupUsers, to turn the untyped payload of a group lookup into a list of
   * LdapGroup.
   */
  @Autowired
  @Qualifier("ssoServiceObjectMapper")
  private ObjectMapper objectMapper;

  /**
   * Every remote call in this class goes through this one qualified bean.
   */
  @Autowired
  @Qualifier("ssoServiceRestTemplate")
  private RestTemplate restTemplate;

  /**
   * Lowercases the user's name in place on the caller's object, then checks that first name, last
   * name, name and ou are non-empty. It then creates the user under a token fetched from the
   * body's credentials. All four fields must be non-null, because isEmpty is called on each.
   */
  @Override
  public Response<String> createUser(final CreateUserBody createUserBody) {
    String username = createUserBody.getUsername();
    String password = createUserBody.getPassword();
    LdapUser ldapUser = createUserBody.getLdapUser();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getFirstName().isEmpty() || ldapUser.getLastName().isEmpty() ||
        ldapUser.getName().isEmpty() || ldapUser.getOu().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE,
          "Name, Email and Category are required");
    }
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      // A failed sign-in is returned as is, so the caller sees the token endpoint's own message.
      // accessToken is still null at that point, so the finally block skips revocation.
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = createUser(accessToken, ldapUser);
    } finally {
      // Revocation runs even when createUser throws, so the token never outlives this call.
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Applies the same four-field validation as createUser, then delegates with no groups to remove
   * and isUpdate false. Only addToGroups is applied after the user is created.
   */
  @Override
  public Response<String> createUserWithPermissions(final CreateUserBody createUserBody,
      final List<LdapGroup> addToGroups) {
    LdapUser ldapUser = createUserBody.getLdapUser();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getFirstName().isEmpty() || ldapUser.getLastName().isEmpty() ||
        ldapUser.getName().isEmpty() || ldapUser.getOu().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE,
          "Name, Email and Category are required");
    }
    return createUpdateUserWithPermissions(createUserBody, null, addToGroups, false);
  }

  /**
   * Unlike creation, only the lowercased name is checked here; the other fields are sent as they
   * are. The token is fetched and revoked around the private updateUser in the same way.
   */
  @Override
  public Response<String> updateUser(final CreateUserBody createUserBody) {
    String username = createUserBody.getUsername();
    String password = createUserBody.getPassword();
    LdapUser ldapUser = createUserBody.getLdapUser();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getName().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE, "Email is required");
    }
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = updateUser(accessToken, ldapUser);
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Checks the lowercased name, then delegates with isUpdate true. removeFromGroups and
   * addToGroups may be null or empty, and groups named in both lists are dropped from both before
   * any change is made.
   */
  @Override
  public Response<String> updateUserWithPermissions(final CreateUserBody createUserBody,
      final List<LdapGroup> removeFromGroups, final List<LdapGroup> addToGroups) {
    LdapUser ldapUser = createUserBody.getLdapUser();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getName().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE, "Email is required");
    }
    return createUpdateUserWithPermissions(createUserBody, removeFromGroups, addToGroups, true);
  }

  /**
   * Runs in a fixed order: fetch the token, create or update the user, cancel out groups common to
   * both lists, remove groups, add groups, then revoke the token. It returns the first FAILURE it
   * meets and otherwise the create or update response, so a success reply from the group calls is
   * never the result. Steps already completed stay in place when a later step fails.
   */
  private Response<String> createUpdateUserWithPermissions(final CreateUserBody createUserBody,
      final List<LdapGroup> removeFromGroups,final List<LdapGroup> addToGroups, Boolean isUpdate) {
    String username = createUserBody.getUsername();
    String password = createUserBody.getPassword();
    LdapUser ldapUser = createUserBody.getLdapUser();
    // The public callers have already lowercased the name, so this second call leaves the value
    // unchanged.
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    Response<String> response;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      // Both callers pass a literal, so unboxing this Boolean never meets null.
      if (isUpdate) {
        response = updateUser(accessToken, ldapUser);
      } else {
        response = createUser(accessToken, ldapUser);
      }
      if (response.getStatus().equals(Response.RequestStatus.FAILURE)) {
        return response;
      }
      // Groups in both lists cancel out, matched by LdapGroup.equals. For example, add [A, B] and
      // remove [B, C] give common [B], which leaves remove [C] and add [A]. The caller's lists are
      // changed in place.
      if (!CollectionUtils.isEmpty(addToGroups) && !CollectionUtils.isEmpty(removeFromGroups)) {
        List<LdapGroup> commonGroups = new ArrayList<>(addToGroups);
        commonGroups.retainAll(removeFromGroups);
        removeFromGroups.removeAll(commonGroups);
        addToGroups.removeAll(commonGroups);
      }
      // Removal runs before addition, so a failed removal stops the method before any group is
      // added.
      if (!CollectionUtils.isEmpty(removeFromGroups)) {
        Response<String> tempResponse = removePermissions(accessToken, ldapUser, removeFromGroups);
        if (tempResponse.getStatus().equals(Response.RequestStatus.FAILURE)) {
          return tempResponse;
        }
      }
      // If nothing is left to add, either because none was requested or all cancelled out, the
      // create or update response is the result.
      if (CollectionUtils.isEmpty(addToGroups)) {
        return response;
      }
      Response<String> tempResponse = addPermissions(accessToken, ldapUser, addToGroups);
      if (tempResponse.getStatus().equals(Response.RequestStatus.FAILURE)) {
        return tempResponse;
      }
      return response;
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
  }

  /**
   * Sends one request per distinct group ou, each carrying every cn under that ou. For example,
   * groups (X,a), (X,b) and (Y,c) map to X→[a,b] and Y→[c], which gives two calls. The map built
   * by groupingBy has no set order, so the order of the ou calls is not fixed. The first FAILURE
   * stops the loop and is returned. An empty or null list returns SUCCESS with no payload.
   */
  private Response<String> addPermissions(String accessToken, LdapUser ldapUser,
      List<LdapGroup> addToGroups) {
    Response<String> tempResponse = new Response<>(null, Response.RequestStatus.SUCCESS, null);
    if (CollectionUtils.isEmpty(addToGroups)) {
      return tempResponse;
    }
    Map<String, List<String>> groupOuToGroupCnListMap = addToGroups.stream()
        .collect(Collectors.groupingBy(LdapGroup::getOu,
            Collectors.mapping(LdapGroup::getCn, Collectors.toList())));
    for (Map.Entry<String, List<String>> entry : groupOuToGroupCnListMap.entrySet()) {
      String groupOu = entry.getKey();
      List<String> groupCnList = entry.getValue();
      tempResponse = addUserToGroupListAction(accessToken, groupCnList,
          groupOu, ldapUser.getName());
      if (tempResponse.getStatus().equals(Response.RequestStatus.FAILURE)) {
        return tempResponse;
      }
    }
    return tempResponse;
  }

  /**
   * Mirrors addPermissions. Groups are grouped by ou, one DELETE is sent per ou, and the loop
   * stops at the first FAILURE. Empty or null input returns SUCCESS with no payload.
   */
  private Response<String> removePermissions(String accessToken, LdapUser ldapUser,
      List<LdapGroup> removeFromGroups) {
    Response<String> tempResponse = new Response<>(null, Response.RequestStatus.SUCCESS, null);
    if (CollectionUtils.isEmpty(removeFromGroups)) {
      return tempResponse;
    }
    Map<String, List<String>> groupOuToGroupCnListMap = removeFromGroups.stream()
        .collect(Collectors.groupingBy(LdapGroup::getOu,
            Collectors.mapping(LdapGroup::getCn, Collectors.toList())));
    for (Map.Entry<String, List<String>> entry : groupOuToGroupCnListMap.entrySet()) {
      String groupOu = entry.getKey();
      List<String> groupCnList = entry.getValue();
      tempResponse = removeUserFromGroupListAction(accessToken, groupCnList,
          groupOu, ldapUser.getName());
      if (tempResponse.getStatus().equals(Response.RequestStatus.FAILURE)) {
        return tempResponse;
      }
    }
    return tempResponse;
  }

  /**
   * Signs in, looks the email up through checkUser, and revokes the token. The result is the
   * converted reply of that single lookup.
   */
  @Override
  public Response<String> checkUserExisting(String username, String password, String email) {
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = checkUser(accessToken, email);
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Adds one user to one group. Credentials, group cn, group ou and user cn all come from the
   * body; no lowercasing or grouping by ou is done on this path.
   */
  @Override
  public Response<String> addUserToGroup(final UpdateGroupBody updateGroupBody) {
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(
          updateGroupBody.getUsername(), updateGroupBody.getPassword());
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = addUserToGroupAction(
          accessToken, updateGroupBody.getGroupCn(), updateGroupBody.getGroupOu(),
          updateGroupBody.getUserCn());

    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Removes one user from one group using the body's credentials and names. The token is revoked
   * whether or not the DELETE succeeds.
   */
  @Override
  public Response<String> removeUserFromGroup(final UpdateGroupBody updateGroupBody) {
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(
          updateGroupBody.getUsername(), updateGroupBody.getPassword());
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = removeUserFromGroupAction(
          accessToken, updateGroupBody.getGroupCn(), updateGroupBody.getGroupOu(),
          updateGroupBody.getUserCn());
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Joins the base URL property with a path that starts with "/", adding no separator: a base B
   * and "/user" give B + "/user". If the property is absent, the map returns null and the result
   * begins with the text "null".
   */
  private String getUrl(final String urlConstant) {
    return myProperties
        .get("auth.server.base.url") + urlConstant;
  }

  /**
   * Requests a token with the password grant through a form-encoded POST to /sso/token, sending
   * the configured client id with the given username and password. On success the token is the
   * string payload of the returned Response. A FAILURE is logged with its message and returned
   * unchanged. Only the username is logged, never the password.
   */
  @Override
  public Response<String> getUserAccessToken(final String username, final String password) {
    log.info("Fetching access token for user: {}", username);
    // LinkedMultiValueMap keeps insertion order. Each value is a one-element list because a form
    // field can in general carry several values.
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put(
        "client_id",
        Collections
            .singletonList(myProperties.get("auth.server.client.id")));
    parameters.put(
        "grant_type",
        Collections
            .singletonList("password"));
    parameters.put("username", Collections.singletonList(username));
    parameters.put("password", Collections.singletonList(password));
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    // This form content type, together with the MultiValueMap body, makes restTemplate write the
    // fields as name=value pairs rather than JSON.
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> responseEntity = restTemplate
        .exchange(getUrl("/sso/token"), HttpMethod.POST, entity,
            Response.class);
    Response<String> response = responseConverter.convert(responseEntity.getBody());
    if (response.getStatus().equals(Response.RequestStatus.FAILURE)) {
      log.error("Error in fetching access token {}", response.getErrorMessage());
    }
    return response;
  }

  /**
   * Posts the token as a form field to /oauth/check_token and reads the reply as a plain Map, not
   * a Response. Any exception from the exchange or the conversion is logged and replaced by a map
   * holding a single "error" entry. That map goes through the same converter, so a failed check is
   * reported through the converter rather than thrown from the exchange.
   */
  @Override
  public Response<String> checkUserAccessToken(String accessToken) {
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("token",
        Collections.singletonList(accessToken));
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    Response<String> response;
    try {
      ResponseEntity<Map> responseEntity = restTemplate
          .exchange(getUrl("/oauth/check_token"), HttpMethod.POST, entity, Map.class);
      response = responseConverter.convert(responseEntity.getBody());
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      Map<String, String> oauthResponse = new HashMap<>();
      oauthResponse.put("error", "Check token failed");
      response = responseConverter.convert(oauthResponse);
    }
    return response;
  }

  /**
   * Deletes the token by placing it in the path: restTemplate fills the {accessToken} template
   * variable from the map and URI-encodes it. A null token returns at once, so callers can pass an
   * unset token. No headers are sent and the reply is not read.
   */
  @Override
  public void revokeUserAccessToken(String accessToken) {
    if (accessToken == null) {
      return;
    }
    Map<String, String> parameters = new HashMap<>();
    parameters.put("accessToken", accessToken);
    restTemplate.delete(getUrl("/oauth/revoke/{accessToken}"), parameters);
  }

  /**
   * Only nulls are rejected here; empty strings reach the server. The token is fetched and revoked
   * around the private updateEmail.
   */
  @Override
  public Response<String> updateEmail(String username, String password, String oldEmail,
      String newEmail) {
    if (oldEmail == null || newEmail == null) {
      return new Response<>(null, Response.RequestStatus.FAILURE, "Email is required");
    }
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = updateEmail(accessToken, oldEmail, newEmail);
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Only the two emails are checked for null. Both categories must be non-null, because the
   * private helper calls toCategoryString on each.
   */
  @Override
  public Response<String> updateEmailAndCategory(String username, String password, String oldEmail,
                                                 LoginUserType oldCategory, String newEmail, LoginUserType newCategory) {
    if (oldEmail == null || newEmail == null) {
      return new Response<>(null, Response.RequestStatus.FAILURE, "Email is required");
    }
    Response<String> response = null;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      response = updateEmailAndCategory(accessToken, oldEmail, oldCategory, newEmail, newCategory);
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * POSTs the user as a JSON body to /user under the bearer token. makeHttpHeader supplies the
   * JSON content type, the JSON accept header and the Authorization header.
   */
  private Response<String> createUser(final String accessToken, final LdapUser ldapUser) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<LdapUser> entity = new HttpEntity<>(ldapUser, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/user"),HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * Sends the same request as the private createUser but with PUT, so the two differ only in HTTP
   * method.
   */
  private Response<String> updateUser(final String accessToken, final LdapUser ldapUser) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<LdapUser> entity = new HttpEntity<>(ldapUser, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/user"),HttpMethod.PUT,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * Sends the old and new email as form fields in a PUT to /user-name. The headers are built by
   * hand here because the body is form-encoded, whereas makeHttpHeader sets JSON.
   */
  private Response<String> updateEmail(String accessToken, String oldEmail, String newEmail) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("oldEmail", Collections.singletonList(oldEmail));
    parameters.put("newEmail", Collections.singletonList(newEmail));
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/user-name"), HttpMethod.PUT, entity,
            Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * Sends both emails and both categories as form fields to /user-name-category. The categories go
   * under oldOu and newOu, as the text that toCategoryString returns.
   */
  private Response<String> updateEmailAndCategory(String accessToken,
      String oldEmail, LoginUserType oldCategory, String newEmail, LoginUserType newCategory) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("oldEmail", Collections.singletonList(oldEmail));
    parameters.put("oldOu", Collections.singletonList(oldCategory.toCategoryString()));
    parameters.put("newEmail", Collections.singletonList(newEmail));
    parameters.put("newOu", Collections.singletonList(newCategory.toCategoryString()));
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
            .exchange(getUrl("/user-name-category"), HttpMethod.PUT, entity,
                    Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * GETs /user with the email as the cn query parameter. The entity carries only headers, and
   * build().encode() percent-encodes characters such as spaces in the email.
   */
  private Response<String> checkUser(final String accessToken, final String email) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    HttpEntity entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user"))
        .queryParam("cn", email);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * PUTs the group cn, group ou and user cn to /user-permission as single-valued form fields.
   */
  private Response<String> addUserToGroupAction(
      final String accessToken,
      final String groupCn, final String groupOu, final String userCn) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("groupCn", Collections.singletonList(groupCn));
    parameters.put("groupOu", Collections.singletonList(groupOu));
    parameters.put("userCn", Collections.singletonList(userCn));
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/user-permission"),HttpMethod.PUT,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * Sends groupCnList as a multi-valued form field, so cns [a, b] are written as two groupCnList
   * entries in one body, alongside single groupOu and userCn fields. One PUT therefore covers
   * every cn under one ou.
   */
  private Response<String> addUserToGroupListAction(final String accessToken,
      final List<String> groupCnList,
      final String groupOu, final String userCn) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("groupCnList", groupCnList);
    parameters.put("groupOu", Collections.singletonList(groupOu));
    parameters.put("userCn", Collections.singletonList(userCn));
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/user-permission-multiple-groups"),HttpMethod.PUT,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * The DELETE carries its fields in the query string, built from the parameter map; the entity
   * holds only headers.
   */
  private Response<String> removeUserFromGroupAction(
      final String accessToken, final String groupCn,
      final String groupOu, final String userCn) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("groupCn", Collections.singletonList(groupCn));
    parameters.put("groupOu", Collections.singletonList(groupOu));
    parameters.put("userCn", Collections.singletonList(userCn));
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user-permission"))
        .queryParams(parameters);
    HttpEntity entity = new HttpEntity<>(headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.DELETE,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * Works like removeUserFromGroupAction but for many cns in one ou. The multi-valued map, in
   * insertion order, gives a query such as groupCnList=a&groupCnList=b&groupOu=X&userCn=u.
   */
  private Response<String> removeUserFromGroupListAction(
      final String accessToken, final List<String> groupCnList,
      final String groupOu, final String userCn) {
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("groupCnList", groupCnList);
    parameters.put("groupOu", Collections.singletonList(groupOu));
    parameters.put("userCn", Collections.singletonList(userCn));
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user-permission-multiple-groups"))
        .queryParams(parameters);
    HttpEntity entity = new HttpEntity<>(headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.DELETE,
            entity, Response.class);
    return responseConverter.convert(oauthResponse.getBody());
  }

  /**
   * A failed sign-in is rebuilt as a new Response with the same status and message, because the
   * token response is typed for String while this method returns a list.
   */
  @Override
  public Response<List<LdapSpecificDepartment>> getAllSpecificDepartments(
      final String username, final String password) {
    Response<List<LdapSpecificDepartment>> response = null;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllSpecificDepartments(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * POSTs to /um/all-sd with no body. The parameter map is empty, so queryParams adds nothing. The
   * payload is converted to a list of LdapSpecificDepartment.
   */
  private Response<List<LdapSpecificDepartment>> getAllSpecificDepartments(final String accessToken){
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-sd"))
        .queryParams(parameters);
    HttpEntity entity = new HttpEntity<>(headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(), LdapSpecificDepartment.class);
  }

  /**
   * Forwards paging, the active flag, the search text and the email to the team-user listing under
   * a fresh token.
   */
  @Override
  public Response<TeamUserListDTO> getAllTeamData(String username, String password, int pageSize,
      int pageNo, String active, String searchParam, String email) {
    Response<TeamUserListDTO> response = null;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllTeamData(accessToken, pageSize,  pageNo,active,searchParam,email);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Sends all five values as query parameters of a GET to /um/all-team-users. No Content-Type is
   * set, since no body is sent. The reply is converted to a single TeamUserListDTO.
   */
  private Response<TeamUserListDTO> getAllTeamData (String accessToken, int pageSize, int pageNo, String active
  , String searchParam, String email){
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    HttpEntity entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-team-users"))
        .queryParam("pageSize", pageSize)
        .queryParam("pageNo",pageNo)
        .queryParam("active",active)
        .queryParam("searchParam",searchParam )
        .queryParam("email",email);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,entity,
            Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(), TeamUserListDTO.class);
  }

  /**
   * Creates a team member after a hierarchy check. validateAccess must succeed for the body's
   * specific department and the manager. The user is then created, or updated if creation fails
   * with the exact duplicate message, and finally added to the specific department. Each step runs
   * only if the one before it succeeded, and the last response reached is returned.
   */
  @Override
  public Response<String> createTeamUser(CreateUserBody createUserBody, String manager) {
    String username = createUserBody.getUsername();
    String password = createUserBody.getPassword();
    LdapUser ldapUser = createUserBody.getLdapUser();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getFirstName().isEmpty() || ldapUser.getLastName().isEmpty() ||
        ldapUser.getName().isEmpty() || ldapUser.getOu().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE,
          "Name, Email and Category are required");
    }
    Response<String> response;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      // manager goes into the validation map under "username", alongside the hierarchy levels
      // parsed from the department's ou.
      response = validateAccess(accessToken, createUserBody.getLdapSpecificDepartment(),manager);
      if(response.getStatus()==Response.RequestStatus.SUCCESS){
        response = createUser(accessToken, ldapUser);
        // Only this exact error text switches to an update; any other creation failure is returned
        // as is. For example, a user that already exists gets a FAILURE with this message, is
        // updated instead, and is then added to the department.
        if(response.getStatus().equals(Response.RequestStatus.FAILURE) && response.getErrorMessage().equals("Email, mobile number or employee code already exists")){
          response = updateUser(accessToken, ldapUser);
        }
        if(response.getStatus()==Response.RequestStatus.SUCCESS) {
          response = addUserToSpecificDepartment(accessToken, createUserBody.getLdapSpecificDepartment());
        }
      }
      else{
        // The server's own validation message is dropped in favour of this fixed text.
        response = new Response<>(null, Response.RequestStatus.FAILURE,"You are not validated to access the specified hierarchy");
      }
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * PUTs the LdapSpecificDepartment as JSON to /um/add-user-to-sd and converts the reply's payload
   * to a String.
   */
  private Response<String> addUserToSpecificDepartment(String accessToken, final LdapSpecificDepartment ldapSpecificDepartment){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(ldapSpecificDepartment, headers);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(getUrl("/um/add-user-to-sd"),HttpMethod.PUT,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(), String.class);
  }

  /**
   * Fetches the department names for a business unit and turns each into a label/value pair. A
   * failed sign-in returns early with no list, before any pairing is done.
   */
  @Override
  public Response<List<Map<String, String>>> getDepartmentsByBu(final String businessUnit,
      final String username, final String password) {
    Response<List<String>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getDepartmentsByBu(accessToken, businessUnit);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return makeMapResponseFromStringListResponse(response);
  }

  /**
   * GETs /um/department with the business unit as the BU query parameter and reads the payload as
   * a list of strings.
   */
  private Response<List<String>> getDepartmentsByBu(final String accessToken, final String businessUnit){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/department"))
        .queryParam("BU",businessUnit);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(), String.class);
  }

  /**
   * Runs four remote steps in order, each only after the previous one succeeded:
   * validateEditAccess for the user against the manager, updateUser, removeManager on the body's
   * specific department, then addUserToSpecificDepartment. The response of the first failing step,
   * or of the last step, is returned. Validation requires the same four non-empty fields as
   * creation.
   */
  @Override
  public Response<String> updateTeamUser(CreateUserBody createUserBody, String manager) {
    String username = createUserBody.getUsername();
    String password = createUserBody.getPassword();
    LdapUser ldapUser = createUserBody.getLdapUser();
    LdapSpecificDepartment ldapSpecificDepartment = createUserBody.getLdapSpecificDepartment();
    ldapUser
        .setName(ldapUser.getName().toLowerCase());
    if (ldapUser.getFirstName().isEmpty() || ldapUser.getLastName().isEmpty() ||
        ldapUser.getName().isEmpty() || ldapUser.getOu().isEmpty()) {
      return new Response<>(null, Response.RequestStatus.FAILURE,
          "Name, Email and Category are required");
    }
    Response<String> response;
    String accessToken = null;
    try {
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        return accessTokenResponse;
      }
      accessToken = accessTokenResponse.getResponse();
      // The user's lowercased name goes out as "user", and manager goes out as "email".
      response = validateEditAccess(accessToken, ldapUser.getName(), manager);
      if(response.getStatus() == Response.RequestStatus.SUCCESS){
        response = updateUser(accessToken, ldapUser);
        if(response.getStatus()==Response.RequestStatus.SUCCESS) {
          // removeManager and addUserToSpecificDepartment receive the same LdapSpecificDepartment
          // object, in that order.
          response = removeManager(accessToken, ldapSpecificDepartment);
          if(response.getStatus()==Response.RequestStatus.SUCCESS) {
            response = addUserToSpecificDepartment(accessToken,ldapSpecificDepartment);
          }
        }
      }
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Looks up one specific department by posting the given object as the search body under a fresh
   * token.
   */
  @Override
  public Response<LdapSpecificDepartment> getSpecificDepartment(final String username,
      final String password, final LdapSpecificDepartment ldapSpecificDepartment) {
    Response<LdapSpecificDepartment> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSpecificDepartment(accessToken, ldapSpecificDepartment);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * POSTs the department as JSON to /um/spec-department and converts the payload to an
   * LdapSpecificDepartment.
   */
  private Response<LdapSpecificDepartment> getSpecificDepartment(String accessToken,LdapSpecificDepartment ldapSpecificDepartment) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(ldapSpecificDepartment,headers);
    UriComponentsBuilder builder = UriComponentsBuilder
    .fromHttpUrl(getUrl("/um/spec-department"));
    ResponseEntity<Response> oauthResponse = restTemplate
    .exchange(builder.build().encode().toUri(), HttpMethod.POST,
    entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(), LdapSpecificDepartment.class);
  }

  /**
   * POSTs a flat JSON map, built by createMapForLdapSpecificDepartment, to /um/validate. The
   * username key holds the third argument; createTeamUser passes the manager there.
   */
  private Response<String> validateAccess(String accessToken, LdapSpecificDepartment ldapSpecificDepartment, String username){
    HttpHeaders headers = makeHttpHeader(accessToken);
    Map<String,String> parameters = createMapForLdapSpecificDepartment(ldapSpecificDepartment, username);
    HttpEntity<?> entity = new HttpEntity<>(parameters,headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/validate"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),String.class);
  }


  /**
   * GETs /um/edit-validate with the edited user as "user" and the third argument as "email".
   * updateTeamUser passes the manager as that email.
   */
  private Response<String> validateEditAccess(String accessToken, String user, String email){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/edit-validate"))
            .queryParam("user", user)
            .queryParam("email",email);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),String.class);
  }

  /**
   * Splits the department's ou at its commas into up to three levels, dropping the first three
   * characters of the first part and the comma plus three characters of each later part. One part,
   * such as "ou=BU1", sets only BU. Two parts, "ou=D1,ou=BU1", give department D1 and BU BU1.
   * Three parts, "ou=S1,ou=D1,ou=BU1", give subDepartment S1, department D1 and BU BU1. Missing
   * levels and a null cn become empty strings, and the ou must be non-null.
   */
  private Map<String, String> createMapForLdapSpecificDepartment(
      LdapSpecificDepartment ldapSpecificDepartment, String username) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("username", username);
    String department = "";
    String subDepartment = "";
    String specificDepartment = "";
    String businessUnit;
    String ou = ldapSpecificDepartment.getOu();
    if(ldapSpecificDepartment.getCn()!=null){
      specificDepartment = ldapSpecificDepartment.getCn();
    }
    // With no comma, the whole ou is a single level, read as the business unit.
    if (!ou.contains(",")) {
      businessUnit = ou.substring(3);
    } else {
      // The first and last comma being the same position means there is exactly one comma.
      if (ou.indexOf(',') == ou.lastIndexOf(',')) {
        department = ou.substring(3, ou.indexOf(','));
        businessUnit = ou.substring(ou.indexOf(',') + 4);
      } else {
        // With two or more commas, the last part is the business unit and the first part the
        // sub-department. With four or more parts, everything between the first and last comma,
        // inner prefixes included, lands in department: "ou=A,ou=B,ou=C,ou=D" gives department
        // "B,ou=C".
        businessUnit = ou.substring(ou.lastIndexOf(',') + 4);
        department = ou.substring(ou.indexOf(',') + 4, ou.lastIndexOf(','));
        subDepartment = ou.substring(3, ou.indexOf(','));
      }
    }
    parameters.put("BU", businessUnit);
    parameters.put("department", department);
    parameters.put("subDepartment", subDepartment);
    parameters.put("specificDepartment",specificDepartment);
    return parameters;
  }

  /**
   * Fetches the sub-department names under a business unit and department and returns them as
   * label/value pairs.
   */
  @Override
  public Response<List<Map<String, String>>> getSubDepartmentsByDepartment(
      final String businessUnit, final String department,
      final String username, final String password) {
    Response<List<String>> response = null;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSubDepartmentsByDepartment(accessToken, businessUnit, department);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return makeMapResponseFromStringListResponse(response);
  }

  /**
   * Turns each string into a map with the same text under "label" and "value", keeping the status
   * and error message. For example, ["A","B"] gives [{label:A, value:A}, {label:B, value:B}]. The
   * input response must be non-null; a reply with no list, such as a failure, gives no list.
   */
  private Response<List<Map<String,String>>> makeMapResponseFromStringListResponse(final Response<List<String>> stringResponse) {
    if (stringResponse.getResponse() == null) {
      return new Response<>(null, stringResponse.getStatus(), stringResponse.getErrorMessage());
    }
    Response<List<Map<String, String>>> mapResponse = new Response<>();
    List<Map<String, String>> list = new ArrayList<>();
    for (String string : stringResponse.getResponse()) {
      Map<String, String> map = new HashMap<>();
      map.put("label", string);
      map.put("value", string);
      list.add(map);
    }
    mapResponse.setResponse(list);
    mapResponse.setErrorMessage(stringResponse.getErrorMessage());
    mapResponse.setStatus(stringResponse.getStatus());
    return mapResponse;
  }

  /**
   * GETs /um/sub-department with BU and department as query parameters. The entity also carries
   * businessUnit as its body.
   */
  private Response<List<String>> getSubDepartmentsByDepartment(final String accessToken,
      final String businessUnit, final String department){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(businessUnit, headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/sub-department"))
        .queryParam("BU",businessUnit)
        .queryParam("department",department);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(), String.class);
  }

  /**
   * Returns the specific-department names under the three given levels as label/value pairs.
   */
  @Override
  public Response<List<Map<String, String>>> getSpecificDepartmentsBySubDepartment(
      final String businessUnit,
      final String department, final String subDepartment,
      final String username, final String password) {
    Response<List<String>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSpecificDepartmentsBySubDepartment(accessToken, businessUnit, department, subDepartment);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return makeMapResponseFromStringListResponse(response);
  }

  /**
   * GETs /um/all-sd-names with BU, department and subDepartment as query parameters, and reads a
   * list of strings.
   */
  private Response<List<String>> getSpecificDepartmentsBySubDepartment(final String accessToken,
      final String businessUnit, final String department, final String subDepartment){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-sd-names"))
        .queryParam("BU",businessUnit)
        .queryParam("department",department)
        .queryParam("subDepartment",subDepartment);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(), String.class);
  }

  /**
   * Lists all business units as label/value pairs under a fresh token.
   */
  @Override
  public Response<List<Map<String, String>>> getBusinessUnits(final String username, final String password){
    Response<List<String>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getBusinessUnits(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return makeMapResponseFromStringListResponse(response);
  }

  /**
   * GETs /um/all-bu with no parameters and reads a list of strings.
   */
  private Response<List<String>> getBusinessUnits(final String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-bu"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(), String.class);
  }

  /**
   * Builds a TeamUser from two lookups under one token: the user by cn, then that user's specific
   * department. When the user lookup does not succeed, the result is a Response from the
   * no-argument constructor, carrying no user and no message from the server.
   */
  @Override
  public Response<TeamUser> getTeamUserFromCn(String cn, String username, String password) {
    Response<TeamUser> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      LdapUser ldapUser = getUserFromCn(accessToken, cn);
      if(ldapUser!=null) {
        // Only the department payload is used here; the response is marked SUCCESS as soon as the
        // user was found.
        LdapSpecificDepartment ldapSpecificDepartment = getSpecificDepartmentFromUser(accessToken, ldapUser);
        TeamUser teamUser = new TeamUser(ldapUser, ldapSpecificDepartment);
        response = new Response<>(teamUser, Response.RequestStatus.SUCCESS, null);
      }else{
        response = new Response<>();
      }
    }finally{

      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }
  /**
   * Returns the first user of a successful /user?cn= lookup, or null for any other status. A
   * SUCCESS reply must hold at least one user, because get(0) reads the first.
   */
  private LdapUser getUserFromCn(String accessToken, String cn) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user"))
        .queryParam("cn", cn);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    Response<List<LdapUser>> response = responseConverter.convertListTo(oauthResponse.getBody(),LdapUser.class);
    if(response.getStatus().equals(Response.RequestStatus.SUCCESS)){
      return response.getResponse().get(0);
    }
    return null;
  }

  /**
   * Deletes a user described by the caller's parameter map, under a fresh token.
   */
  @Override
  public Response<LdapUser> deleteUser(Map<String, String> parameters, String username, String password) {
    Response<LdapUser> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=deleteUser(accessToken, parameters);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Sends the map as a JSON body on a DELETE to /um/delete and converts the reply to an LdapUser.
   */
  private Response<LdapUser> deleteUser(String accessToken, Map<String, String> parameters){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/delete"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.DELETE,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),LdapUser.class);
  }


  /**
   * POSTs the user as JSON to /um/sd and returns only the converted LdapSpecificDepartment
   * payload, without its status.
   */
  private LdapSpecificDepartment getSpecificDepartmentFromUser(String accessToken, LdapUser ldapUser) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(ldapUser, headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/sd"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),LdapSpecificDepartment.class).getResponse();
  }

  /**
   * PUTs the department as JSON to /um/remove-manager and reads the reply payload as a String.
   */
  private Response<String> removeManager(String accessToken, LdapSpecificDepartment ldapSpecificDepartment) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(ldapSpecificDepartment, headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/remove-manager"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.PUT,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),String.class);
  }

  /**
   * Lists the managers for a position in the hierarchy, filtered by email, under a fresh token.
   */
  @Override
  public Response<List<HashMap>> getAllManagers(String businessUnit, String department,
                                                String subDepartment, String specificDepartment, String email,
                                                String username, String password) {
    Response<List<HashMap>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllManagers(accessToken,businessUnit,department,subDepartment,specificDepartment,email);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/all-managers with the four hierarchy levels and the email as query parameters. Each
   * list item is converted to a raw HashMap, so its keys are whatever the server sends.
   */
  private Response<List<HashMap>> getAllManagers(String accessToken, String businessUnit, String department,
                                                 String subDepartment, String specificDepartment, String email) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-managers"))
        .queryParam("businessUnit",businessUnit)
        .queryParam("department",department)
        .queryParam("subDepartment",subDepartment)
        .queryParam("specificDepartment",specificDepartment)
        .queryParam("email",email);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),HashMap.class);
  }

  /**
   * Fetches the hierarchy entries for one user, identified by cn.
   */
  @Override
  public Response<List<HashMap>> getHierarchyForUser(String cn, String username, String password) {
    Response<List<HashMap>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getHierarchyForUser(accessToken,cn);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/hierarchy with cn as the query parameter and reads each item as a raw HashMap.
   */
  private Response<List<HashMap>> getHierarchyForUser(String accessToken, String cn) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/hierarchy"))
        .queryParam("cn",cn);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),HashMap.class);
  }


  /**
   * Works like getTeamUserFromCn's user lookup but keeps the lookup's status and error message in
   * the result.
   */
  @Override
  public Response<LdapUser> getUserByCn(String cn, String username, String password) {
    Response<LdapUser> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getUserByCn(accessToken,cn);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Copies the status and error message first, then sets the first user only on SUCCESS, so a
   * failure returns no user but keeps the server's message. A SUCCESS reply must hold at least one
   * user, because get(0) reads the first.
   */
  private Response<LdapUser> getUserByCn(String accessToken, String cn) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user"))
        .queryParam("cn", cn);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    Response<List<LdapUser>> response = responseConverter.convertListTo(oauthResponse.getBody(),LdapUser.class);
    Response<LdapUser> responseToReturn = new Response<>();
    responseToReturn.setStatus(response.getStatus());
    responseToReturn.setErrorMessage(response.getErrorMessage());
    if(response.getStatus().equals(Response.RequestStatus.SUCCESS)){
      responseToReturn.setResponse(response.getResponse().get(0));
    }
    return responseToReturn;
  }

  /**
   * Fetches manager details as AlertUserDetailsDTO entries under a fresh token.
   */
  @Override
  public Response<List<AlertUserDetailsDTO>> getManagerDetail(String username, String password) {
    Response<List<AlertUserDetailsDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getManagerDetail(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/manager-detail with no parameters.
   */
  private Response<List<AlertUserDetailsDTO>> getManagerDetail(String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/manager-detail"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),AlertUserDetailsDTO.class);
  }

  /**
   * Searches team users by name under a fresh token.
   */
  @Override
  public Response<List<AlertUserDetailsDTO>> searchTeamUserByName(String name, String username, String password) {
    Response<List<AlertUserDetailsDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=searchTeamUserByName(name,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }
  /**
   * The ou query parameter is always the fixed value "hierarchy-users"; only name varies between
   * calls.
   */
  private Response<List<AlertUserDetailsDTO>> searchTeamUserByName(String name, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/user-search-name"))
        .queryParam("name",name)
        .queryParam("ou","hierarchy-users");
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),AlertUserDetailsDTO.class);
  }

  /**
   * Lists the user names under a given user. The email argument is what identifies that user.
   */
  @Override
  public Response<List<String>> getUsersUnder(String email, String username, String password) {
    Response<List<String>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getUsersUnder(email,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/users-under with the email sent under the parameter name "username".
   */
  private Response<List<String>> getUsersUnder(String email, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/users-under"))
        .queryParam("username",email);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),String.class);
  }

  /**
   * Fetches details for several users at once, by their cns.
   */
  @Override
  public Response<List<AlertUserDetailsDTO>> getMultipleUserDetails(List<String> cnList, String username, String password) {
    Response<List<AlertUserDetailsDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getMultipleUserDetails(cnList,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }
  /**
   * POSTs the cn list as a JSON array body to /um/multiple-team-users.
   */
  private Response<List<AlertUserDetailsDTO>> getMultipleUserDetails(List<String> cnList, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(cnList, headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/multiple-team-users"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),AlertUserDetailsDTO.class);
  }

  /**
   * Lists the users under a given position in the hierarchy.
   */
  @Override
  public Response<List<AlertUserDetailsDTO>> getUsersUnderHierarchy(String businessUnit, String department, String subDepartment,
                                                                    String specificDepartment, String username, String password) {
    Response<List<AlertUserDetailsDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getUsersUnderHierarchy(businessUnit,department,subDepartment,specificDepartment,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/users-under-sd with the four levels as the query parameters businessUnit, department,
   * subDepartment and specificDepartment.
   */
  private Response<List<AlertUserDetailsDTO>> getUsersUnderHierarchy(String businessUnit, String department,
                                                                     String subDepartment,String specificDepartment, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/users-under-sd"))
        .queryParam("businessUnit",businessUnit)
        .queryParam("department",department)
        .queryParam("subDepartment",subDepartment)
        .queryParam("specificDepartment",specificDepartment);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),AlertUserDetailsDTO.class);
  }

  /**
   * Fetches basic data for all hierarchy users under a fresh token.
   */
  @Override
  public Response<List<AlertUserDetailsDTO>> getAllHierarchyUsersBasic(String username, String password) {
    Response<List<AlertUserDetailsDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllHierarchyUsersBasic(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/user-basic with no parameters.
   */
  private Response<List<AlertUserDetailsDTO>> getAllHierarchyUsersBasic(String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/user-basic"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),AlertUserDetailsDTO.class);
  }

  /**
   * Fetches the details of every specific department the server returns.
   */
  @Override
  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentDetails(String username, String password) {
    Response<List<SpecificDepartmentDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSpecificDepartmentDetails(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/sd-details and reads SpecificDepartmentDTO items.
   */
  private Response<List<SpecificDepartmentDTO>> getSpecificDepartmentDetails(String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/sd-details"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),SpecificDepartmentDTO.class);
  }

  /**
   * Fetches the specific departments that match a cn.
   */
  @Override
  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentByCn(String cn, String username, String password) {
    Response<List<SpecificDepartmentDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSpecificDepartmentByCn(cn,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/spec-department-by-cn with cn as the query parameter.
   */
  private Response<List<SpecificDepartmentDTO>> getSpecificDepartmentByCn(String cn, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/spec-department-by-cn"))
        .queryParam("cn",cn);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),SpecificDepartmentDTO.class);
  }

  /**
   * Builds headers for JSON requests under a bearer token: JSON accept, JSON content type, and
   * "Bearer " followed by the token in Authorization. A null token gives the text "Bearer null".
   */
  private HttpHeaders makeHttpHeader(String accessToken){
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    return headers;
  }

  /**
   * Lists the teams a member belongs to. The cn argument is sent as the username query parameter.
   */
  @Override
  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentsByMemberUsername(String cn, String username, String password) {
    Response<List<SpecificDepartmentDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getSpecificDepartmentsByMemberUsername(cn,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/team-by-member with username as the query parameter.
   */
  private Response<List<SpecificDepartmentDTO>> getSpecificDepartmentsByMemberUsername(String username, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/team-by-member"))
        .queryParam("username",username);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),SpecificDepartmentDTO.class);
  }

  /**
   * Fetches all teams under a fresh token.
   */
  @Override
  public Response<List<SpecificDepartmentDTO>> getAllTeamDetails(String username, String password) {
    Response<List<SpecificDepartmentDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllTeamDetails(accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/all-team with no parameters.
   */
  private Response<List<SpecificDepartmentDTO>> getAllTeamDetails(String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/all-team"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),SpecificDepartmentDTO.class);
  }

  /**
   * Fetches the users of the named teams.
   */
  @Override
  public Response<List<TeamDTO>> getUsersInTeams(List<String> teams, String username, String password) {
    Response<List<TeamDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getUsersInTeams(teams,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * POSTs the team list as a JSON array to /um/team-users.
   */
  private Response<List<TeamDTO>> getUsersInTeams(List<String> teams, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(teams,headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/team-users"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),TeamDTO.class);
  }

  /**
   * Fetches one team, identified by its four hierarchy levels.
   */
  @Override
  public Response<SpecificDepartmentDTO> getTeamDTO(String businessUnit, String department, String subDepartment,
                                                    String specificDepartment, String username, String password) {
    Response<SpecificDepartmentDTO> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getTeamDTO(businessUnit,department,subDepartment,specificDepartment,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /um/team with the four levels and converts the payload to one SpecificDepartmentDTO.
   */
  private Response<SpecificDepartmentDTO> getTeamDTO(String businessUnit, String department,
                                                     String subDepartment,String specificDepartment, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/team"))
        .queryParam("businessUnit",businessUnit)
        .queryParam("department",department)
        .queryParam("subDepartment",subDepartment)
        .queryParam("specificDepartment",specificDepartment);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertTo(oauthResponse.getBody(),SpecificDepartmentDTO.class);
  }

  /**
   * Fetches, for each given user name, the user together with their teams.
   */
  @Override
  public Response<List<UserTeamDTO>> getAllUsersWithTeams(List<String> users, String username, String password) {
    Response<List<UserTeamDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(username, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getAllUsersWithTeams(users,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * POSTs the user list as a JSON array to /um/teams-user. The Accept header that makeHttpHeader
   * already set is set again to the same value.
   */
  private Response<List<UserTeamDTO>> getAllUsersWithTeams(List<String> users, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    HttpEntity<?> entity = new HttpEntity<>(users,headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/um/teams-user"));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST,
            entity, Response.class);
    return responseConverter.convertListTo(oauthResponse.getBody(),UserTeamDTO.class);
  }

  /**
   * Returns a plain list, and signals a failed sign-in by throwing AuthenticationException with
   * the server's message. Members of every returned group are flattened into one list, each
   * reduced by format, so member "cn=jdoe,ou=users" gives "jdoe". Duplicates across groups are
   * kept, and groups with no members are skipped.
   */
  @Override
  public List<String> getUsersByPermissionGroup(final String ou, final String cn,
      final String userName, final String password) throws AuthenticationException {

    Response<String> accessTokenResponse;
    String accessToken = null;
    List<String> userEmails = new ArrayList<>();
    List<LdapGroup> groups;
    try {
      accessTokenResponse = getUserAccessToken(userName, password);
      if (accessTokenResponse.getStatus() == Response.RequestStatus.FAILURE) {
        throw new AuthenticationException(accessTokenResponse.getErrorMessage());
      }
      accessToken = accessTokenResponse.getResponse();
      // getGroupUsers can throw for an empty ou after the token exists; the finally block still
      // revokes it.
      groups = getGroupUsers(accessToken, ou, cn);
    } finally {
      if (accessToken != null) {
        revokeUserAccessToken(accessToken);
      }
    }
    // Runs after the token is revoked, because flattening needs no further remote call.
    groups.forEach(group -> {
      if (!CollectionUtils.isEmpty(group.getMembers())) {
        group.getMembers().forEach(member -> userEmails.add(format(member)));
      }
    });
    return userEmails;
  }

  /**
   * GETs /group with a required ou and an optional cn. A missing body, or a status other than
   * SUCCESS, yields an empty unmodifiable list. Otherwise objectMapper converts the untyped
   * payload into an ArrayList of LdapGroup.
   */
  private List<LdapGroup> getGroupUsers(final String accessToken, final String ou,
      final String cn) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(getUrl("/group"));
    // StringUtils.isEmpty treats null and "" alike, so both are rejected before any request is
    // sent.
    if (StringUtils.isEmpty(ou)) {
      throw new UnsupportedOperationException("Field ou can not be null");
    }
    builder = builder.queryParam("ou", ou);
    // A null or empty cn leaves the parameter out, so every group under the ou is requested.
    if (!StringUtils.isEmpty(cn)) {
      builder = builder.queryParam("cn", cn);
    }
    ResponseEntity<Response> oauthResponse = restTemplate
            .exchange(builder.build().encode().toUri(), HttpMethod.GET,
                      entity, Response.class);

    List<LdapGroup> groupList = Collections.emptyList();
    if (oauthResponse.getBody() != null &&
        Response.RequestStatus.SUCCESS
            .equals(oauthResponse.getBody().getStatus())) {
      groupList =
          objectMapper.convertValue(oauthResponse.getBody().getResponse(), objectMapper
              .getTypeFactory()
              .constructCollectionType(ArrayList.class, LdapGroup.class));
    }
    return groupList;
  }

  /**
   * Searches users by a free-text string under a fresh token.
   */
  @Override
  public Response<List<LdapUser>> searchUsersByEmailMobileCodeContains(final String searchParam,
      final String userName, final String password) {
    Response<List<LdapUser>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(userName, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=searchUsersByEmailMobileCodeContains(searchParam,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * GETs /user/search with the text as searchString, and reads LdapUser items through convertList
   * rather than convertListTo.
   */
  private Response<List<LdapUser>> searchUsersByEmailMobileCodeContains(final String searchParam,
      final String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user/search"))
        .queryParam("searchString", searchParam);
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertList(oauthResponse.getBody(), LdapUser.class);
  }

  /**
   * Returns the text from the fourth character up to the first comma: "cn=jdoe,ou=users" gives
   * "jdoe". The input must contain a comma at index 3 or later, or substring throws.
   */
  private String format(String dn) {
    return dn.substring(3, dn.indexOf(','));
  }

  /**
   * Verifies an OTP and registers the user without any stored credentials. A fresh parameter map
   * is passed to the shared utility along with the plain endpoint path.
   */
  @Override
  public Response<String> verifyOtpAndRegisterUserAndGetAccessToken(final String mobile,
      final String otp, final String clientId, final String email, final String firstName,
      final String lastName, final LoginUserType loginUserType) {
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    return verifyOtpAndRegisterUserAndGetAccessTokenUtility(mobile, otp, clientId, email,
            firstName, lastName, loginUserType, parameters,
            "/verifyOtpAndRegisterUserAndGetAccessToken");
  }

  /**
   * Fills the given form map with mobile, otp, client id, email, first and last name, and the
   * category as "ou". It then POSTs the map form-encoded to the given path with no Authorization
   * header. Callers can add extra fields to the map first, as the tenant variant does with
   * tenant_id. Each put replaces any earlier value for the same key, and loginUserType must be
   * non-null.
   */
  public Response<String> verifyOtpAndRegisterUserAndGetAccessTokenUtility(final String mobile,
      final String otp, final String clientId, final String email, final String firstName,
      final String lastName, final LoginUserType loginUserType,
      MultiValueMap<String, String> parameters, String url) {
    parameters.put("mobile", Collections.singletonList(mobile));
    parameters.put("otp", Collections.singletonList(otp));
    parameters.put("client_id", Collections.singletonList(clientId));
    parameters.put("email", Collections.singletonList(email));
    parameters.put("first_name", Collections.singletonList(firstName));
    parameters.put("last_name", Collections.singletonList(lastName));
    parameters
        .put("ou",
                Collections.singletonList(loginUserType.toCategoryString()));
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<?> entity = new HttpEntity<>(parameters, headers);
    ResponseEntity<Response> responseEntity = restTemplate
            .exchange(getUrl(url), HttpMethod.POST, entity,
                Response.class);
    return responseConverter.convert(responseEntity.getBody());
  }

  /**
   * Makes the same registration call, with tenant_id added before the common fields, to the
   * tenant-aware endpoint path.
   */
  @Override
  public Response<String> verifyOtpAndRegisterUserAndGetAccessTokenWithTenantId(final String mobile,
      final String otp, final String clientId, final String email, final String firstName,
      final String lastName, final LoginUserType loginUserType, final String tenantId) {
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
    parameters.put("tenant_id", Collections.singletonList(tenantId));
    return verifyOtpAndRegisterUserAndGetAccessTokenUtility(mobile, otp, clientId, email,
            firstName, lastName, loginUserType, parameters,
            "/verifyOtpAndRegisterUserWithTenantIdAndGetAuthToken");
  }

  /**
   * Uses the caller's own token rather than signing in, and does not revoke it. It sends a DELETE
   * to /session-reset-user for the named user and returns SUCCESS without reading the reply, so
   * only an exception from restTemplate reports a problem.
   */
  @Override
  public Response<String> revokeSessionsOfUser(String accessToken, String userNameToRevokeToken) {
    HttpHeaders headers = makeHttpHeader(accessToken);
    log.info("Revoking all sessions of {}", userNameToRevokeToken);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/session-reset-user"))
        .queryParam("username", userNameToRevokeToken);
    restTemplate
        .exchange(builder.toUriString(), HttpMethod.DELETE, new HttpEntity<>(headers),
            Response.class);
    return new Response<>(null, Response.RequestStatus.SUCCESS, null);
  }

  /**
   * Searches users by name under a fresh token.
   */
  @Override
  public Response<List<LdapUser>> searchUsersByName(String searchParam, String userName, String password) {
    Response<List<LdapUser>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(userName, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=searchUsersByName(searchParam,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * The search text becomes a path segment after /user/name/ and is then encoded with the rest of
   * the URL; a "/" inside it stays a path separator. A null searchParam makes concat throw.
   */
  private Response<List<LdapUser>> searchUsersByName(String searchParam, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user/name/".concat(searchParam)));
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertList(oauthResponse.getBody(), LdapUser.class);
  }

  /**
   * Fetches direct-report data for the given user names under a fresh token.
   */
  @Override
  public Response<List<ReportingManagerDTO>> getDirectReports(List<String> userNames, String userName, String password) {
    Response<List<ReportingManagerDTO>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(userName, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=getDirectReports(userNames,accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  /**
   * Joins the names into one comma-separated username parameter, so ["a","b"] becomes
   * username=a,b. A null or empty list sends no parameter at all.
   */
  private Response<List<ReportingManagerDTO>> getDirectReports(List<String> userNames, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user/direct-reports"));
    if(!CollectionUtils.isEmpty(userNames)) {
      String userNameString = String.join(",", userNames);
      builder = builder.queryParam("username", userNameString);
    }
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,
            entity, Response.class);
    return responseConverter.convertList(oauthResponse.getBody(),ReportingManagerDTO.class);
  }

  /**
   * Searches among the reportees of one user, with an optional search string.
   */
  @Override
  public Response<List<LdapUser>> searchAmongReportees(String userNameToSearch,
      String searchString, String userName, String password) {
    Response<List<LdapUser>> response;
    String accessToken = null;
    try{
      Response<String> accessTokenResponse = getUserAccessToken(userName, password);
      if(accessTokenResponse.getStatus()==Response.RequestStatus.FAILURE){
        return  new Response<> (null,accessTokenResponse.getStatus(), accessTokenResponse.getErrorMessage());
      }
      accessToken=accessTokenResponse.getResponse();
      response=searchAmongReportees(userNameToSearch, searchString, accessToken);
    }finally{
      if(accessToken!=null){
        revokeUserAccessToken(accessToken);
      }
    }
    return response;
  }

  private Response<List<LdapUser>> searchAmongReportees(String userName, String searchString, String accessToken){
    HttpHeaders headers = makeHttpHeader(accessToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(getUrl("/user/direct-reports/search"))
        .queryParam("username", userName);
    // username is always sent; searchString is added only when it is non-null and non-empty.
    if(!StringUtils.isEmpty(searchString)){
      builder = builder.queryParam("searchString", searchString);
    }
    ResponseEntity<Response> oauthResponse = restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.GET,entity,
            Response.class);
    return responseConverter.convertList(oauthResponse.getBody(), LdapUser.class);
  }
}
