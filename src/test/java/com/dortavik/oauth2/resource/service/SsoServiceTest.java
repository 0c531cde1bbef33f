/*
 * Exercises SsoService directly against the mocked auth server. Most calls follow the pattern of
 * login, one or more bearer calls, then revoke. The tests pin down how permission changes are
 * grouped by ou, why removals come before additions, and how the first failed step stops the rest
 * while still revoking. They also cover how team ou strings split into business unit, department
 * and sub-department, and how name lists become label/value pairs. Separate tests cover the paths
 * without a login or revoke: a failed login, OTP sign-up and session reset with a caller's token.
 * Unless a test rebuilds the server with ignoreExpectOrder, the calls must happen in the order
 * they are listed.
 */
package com.dortavik.oauth2.resource.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;

import com.dortavik.oauth2.resource.AuthServerMockTest;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.dto.AlertUserDetailsDTO;
import com.dortavik.oauth2.resource.dto.SpecificDepartmentDTO;
import com.dortavik.oauth2.resource.dto.TeamUserListDTO;
import com.dortavik.oauth2.resource.enums.LoginUserType;
import com.dortavik.oauth2.resource.model.CreateUserBody;
import com.dortavik.oauth2.resource.model.LdapGroup;
import com.dortavik.oauth2.resource.model.LdapSpecificDepartment;
import com.dortavik.oauth2.resource.model.LdapUser;
import com.dortavik.oauth2.resource.model.TeamUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;

class SsoServiceTest extends AuthServerMockTest {

  /**
   * Admin credentials that every admin-side call logs in with.
   */
  private static final String ADMIN = "admin@dortavik.com";
  private static final String PASSWORD = "admin-pass";
  /**
   * A minimal user reply; only name and firstName are read back.
   */
  private static final String USER = "{\"name\":\"dev@dortavik.com\",\"firstName\":\"Dev\"}";
  /**
   * The service's own message for a failed team validation, which replaces the auth server's
   * message.
   */
  private static final String VALIDATION_FAILED =
      "You are not validated to access the specified hierarchy";

  @Autowired
  private SsoService ssoService;

  /**
   * Builds an admin request for a hierarchy-users user. A non-null teamOu adds the payments team
   * in that ou with the user as its only member, which is what the team-user methods read.
   */
  private static CreateUserBody body(String name, String teamOu) {
    LdapUser ldapUser = new LdapUser();
    ldapUser.setName(name);
    ldapUser.setFirstName("Dev");
    ldapUser.setLastName("Sharma");
    ldapUser.setOu("hierarchy-users");
    CreateUserBody body = new CreateUserBody();
    body.setUsername(ADMIN);
    body.setPassword(PASSWORD);
    body.setLdapUser(ldapUser);
    if (teamOu != null) {
      LdapSpecificDepartment team = new LdapSpecificDepartment();
      team.setCn("payments");
      team.setOu(teamOu);
      team.setAllMembers(List.of(name));
      body.setLdapSpecificDepartment(team);
    }
    return body;
  }

  /**
   * Reads its arguments as cn, ou pairs, so groups("viewers", "hierarchy-users") is one group and
   * the other LdapGroup fields stay null. An odd count throws ArrayIndexOutOfBoundsException: with
   * three arguments, i reaches 2 and index 3 is read.
   */
  private static List<LdapGroup> groups(String... cnAndOu) {
    List<LdapGroup> groups = new ArrayList<>();
    for (int i = 0; i < cnAndOu.length; i += 2) {
      groups.add(new LdapGroup(cnAndOu[i], cnAndOu[i + 1], null, null, null));
    }
    return groups;
  }

  private static MultiValueMap<String, String> groupForm(String ou, String... cns) {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    // put stores the cns as one multi-valued entry in the given order. formData compares the whole
    // form, so both the order and the count matter.
    form.put("groupCnList", List.of(cns));
    form.add("groupOu", ou);
    form.add("userCn", "dev@dortavik.com");
    return form;
  }

  @Test
  void createUserWithPermissionsMakesOneGroupCallPerOu() {
    // ignoreExpectOrder lets the two group calls match in either order, so the test does not fix
    // which ou is sent first.
    server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    expectLogin(ADMIN);
    expectCall(HttpMethod.POST, "/user").andRespond(json(ok(USER)));
    // viewers and editors share hierarchy-users, so they go in one call with both cns in input
    // order. admins alone makes the second call, giving two calls for three groups.
    expectCall(HttpMethod.PUT, "/user-permission-multiple-groups")
        .andExpect(content().formData(groupForm("hierarchy-users", "viewers", "editors")))
        .andRespond(json(ok("\"dev@dortavik.com\"")));
    expectCall(HttpMethod.PUT, "/user-permission-multiple-groups")
        .andExpect(content().formData(groupForm("user-managers", "admins")))
        .andRespond(json(ok("\"dev@dortavik.com\"")));
    expectRevoke();

    Response<String> response = ssoService.createUserWithPermissions(body("Dev@Dortavik.com", null),
        groups("viewers", "hierarchy-users", "admins", "user-managers", "editors", "hierarchy-users"));

    assertThat(response.getResponse()).isEqualTo("dev@dortavik.com");
    server.verify();
  }

  @Test
  void updateUserWithPermissionsLeavesGroupsInBothListsAndRemovesFirst() {
    expectLogin(ADMIN);
    expectCall(HttpMethod.PUT, "/user").andRespond(json(ok(USER)));
    // The old groups are viewers and admins; the new ones are viewers and editors. viewers is in
    // both lists, so it is neither removed nor added. admins is removed through a DELETE with
    // query parameters before editors is added through a PUT form.
    expectCall(HttpMethod.DELETE, "/user-permission-multiple-groups?groupCnList=admins"
        + "&groupOu=user-managers&userCn=dev@dortavik.com").andRespond(json(ok("\"ok\"")));
    expectCall(HttpMethod.PUT, "/user-permission-multiple-groups")
        .andExpect(content().formData(groupForm("hierarchy-users", "editors")))
        .andRespond(json(ok("\"ok\"")));
    expectRevoke();

    Response<String> response = ssoService.updateUserWithPermissions(body("dev@dortavik.com", null),
        groups("viewers", "hierarchy-users", "admins", "user-managers"),
        groups("viewers", "hierarchy-users", "editors", "hierarchy-users"));

    assertThat(response.getStatus()).isEqualTo(Response.RequestStatus.SUCCESS);
    server.verify();
  }

  @Test
  void aFailedGroupRemovalStopsBeforeAnyAddition() {
    expectLogin(ADMIN);
    expectCall(HttpMethod.PUT, "/user").andRespond(json(ok(USER)));
    // The removal fails, so no PUT for editors is expected. The token is still revoked, and the
    // failure message becomes the result.
    expectCall(HttpMethod.DELETE, "/user-permission-multiple-groups?groupCnList=admins"
        + "&groupOu=user-managers&userCn=dev@dortavik.com").andRespond(json(failure("No group")));
    expectRevoke();

    Response<String> response = ssoService.updateUserWithPermissions(body("dev@dortavik.com", null),
        groups("admins", "user-managers"), groups("editors", "hierarchy-users"));

    assertThat(response.getErrorMessage()).isEqualTo("No group");
    server.verify();
  }

  @Test
  void departmentsOfABusinessUnitComeAsLabelValuePairs() {
    expectLogin(ADMIN);
    // The business unit is sent as the BU query parameter.
    expectCall(HttpMethod.GET, "/um/department?BU=products")
        .andRespond(json(ok("[\"engineering\",\"design\"]")));
    expectRevoke();

    Response<List<Map<String, String>>> response =
        ssoService.getDepartmentsByBu("products", ADMIN, PASSWORD);

    // Each name becomes a map with the same string as label and value, kept in reply order.
    assertThat(response.getResponse()).containsExactly(
        Map.of("label", "engineering", "value", "engineering"),
        Map.of("label", "design", "value", "design"));
    server.verify();
  }

  @Test
  void aFailedLookupReturnsItsStatusAndMessage() {
    expectLogin(ADMIN);
    // Sub-department lookups send both BU and department.
    expectCall(HttpMethod.GET, "/um/sub-department?BU=products&department=sales")
        .andRespond(json(failure("No such department")));
    expectRevoke();

    Response<List<Map<String, String>>> response =
        ssoService.getSubDepartmentsByDepartment("products", "sales", ADMIN, PASSWORD);

    // The auth server's status and message are passed on unchanged.
    assertThat(response.getStatus()).isEqualTo(Response.RequestStatus.FAILURE);
    assertThat(response.getErrorMessage()).isEqualTo("No such department");
    server.verify();
  }

  @Test
  void aFailedLoginReturnsItsMessageAndRevokesNothing() {
    // Only the login is expected: after a failed login, neither the lookup nor the revoke is sent.
    server.expect(requestTo(AUTH_SERVER + "/sso/token"))
        .andRespond(json(failure("Authentication Failure")));

    Response<List<Map<String, String>>> response = ssoService.getBusinessUnits(ADMIN, "wrong");

    assertThat(response.getStatus()).isEqualTo(Response.RequestStatus.FAILURE);
    assertThat(response.getErrorMessage()).isEqualTo("Authentication Failure");
    // The response field stays null on failure.
    assertThat(response.getResponse()).isNull();
    server.verify();
  }

  @Test
  void theTokenIsRevokedWhenTheCallFails() {
    expectLogin(ADMIN);
    // A 500 from the call is thrown as HttpServerErrorException rather than wrapped in a Response.
    // The revoke still happens, as verify shows.
    expectCall(HttpMethod.GET, "/user?cn=dev@dortavik.com").andRespond(withServerError());
    expectRevoke();

    assertThrows(HttpServerErrorException.class,
        () -> ssoService.getUserByCn("dev@dortavik.com", ADMIN, PASSWORD));
    server.verify();
  }

  @Test
  void specificDepartmentByCnIgnoresUnknownFields() {
    expectLogin(ADMIN);
    // The extra size field checks that unknown properties in a reply are skipped.
    expectCall(HttpMethod.GET, "/um/spec-department-by-cn?cn=platform")
        .andRespond(json(ok("[{\"businessUnit\":\"products\",\"specificDepartment\":\"platform\","
            + "\"managers\":[\"maya@dortavik.com\"],\"members\":[\"dev@dortavik.com\"],\"size\":2}]")));
    expectRevoke();

    SpecificDepartmentDTO team =
        ssoService.getSpecificDepartmentByCn("platform", ADMIN, PASSWORD).getResponse().get(0);

    assertThat(team.getBusinessUnit()).isEqualTo("products");
    assertThat(team.getManagers()).containsExactly("maya@dortavik.com");
    assertThat(team.getMembers()).containsExactly("dev@dortavik.com");
  }

  @Test
  void createTeamUserUpdatesAUserThatAlreadyExistsAndAddsThemToTheTeam() {
    expectLogin(ADMIN);
    // Validation sends the manager's username and the team's place, compared strictly. BU,
    // department and subDepartment come from the team ou read right to left, and
    // specificDepartment comes from the team cn. For ou=backend,ou=engineering,ou=products that
    // gives products, engineering and backend.
    expectCall(HttpMethod.POST, "/um/validate").andExpect(content().json(
            "{\"username\":\"maya@dortavik.com\",\"BU\":\"products\",\"department\":\"engineering\","
                + "\"subDepartment\":\"backend\",\"specificDepartment\":\"payments\"}", true))
        .andRespond(json(ok("\"Validated\"")));
    // After this failure on create, the service is expected to fall back to updating the same user
    // with a PUT.
    expectCall(HttpMethod.POST, "/user")
        .andRespond(json(failure("Email, mobile number or employee code already exists")));
    expectCall(HttpMethod.PUT, "/user").andRespond(json(ok(USER)));
    // Adding to the team sends the team with cn payments, and this reply becomes the result of the
    // whole call.
    expectCall(HttpMethod.PUT, "/um/add-user-to-sd").andExpect(jsonPath("$.cn").value("payments"))
        .andRespond(json(ok("\"payments\"")));
    expectRevoke();

    Response<String> response = ssoService.createTeamUser(
        body("dev@dortavik.com", "ou=backend,ou=engineering,ou=products"), "maya@dortavik.com");

    assertThat(response.getResponse()).isEqualTo("payments");
    server.verify();
  }

  @Test
  void createTeamUserSplitsShortOusAndGivesItsOwnMessageWhenNotValidated() {
    // Two cases. A two-level ou leaves subDepartment empty, and a one-level ou leaves both
    // department and subDepartment empty; strict matching shows they are sent as empty strings,
    // not left out.
    for (String[] ouAndRequest : new String[][] {
        {"ou=people,ou=corporate", "\"BU\":\"corporate\",\"department\":\"people\",\"subDepartment\":\"\""},
        {"ou=corporate", "\"BU\":\"corporate\",\"department\":\"\",\"subDepartment\":\"\""}}) {
      // Clears the previous case's expectations so that each case is verified on its own.
      server.reset();
      expectLogin(ADMIN);
      expectCall(HttpMethod.POST, "/um/validate").andExpect(content().json("{" + ouAndRequest[1]
              + ",\"specificDepartment\":\"payments\",\"username\":\"maya@dortavik.com\"}", true))
          .andRespond(json(failure("Not a manager here")));
      expectRevoke();

      Response<String> response = ssoService.createTeamUser(
          body("dev@dortavik.com", ouAndRequest[0]), "maya@dortavik.com");

      // Whatever message the auth server gives, the reply carries VALIDATION_FAILED.
      assertThat(response.getErrorMessage()).isEqualTo(VALIDATION_FAILED);
      server.verify();
    }
  }

  @Test
  void updateTeamUserValidatesUpdatesRemovesTheManagerAndAddsToTheTeam() {
    expectLogin(ADMIN);
    // Edit validation is a GET naming the user being changed and the manager's email.
    expectCall(HttpMethod.GET, "/um/edit-validate?user=dev@dortavik.com&email=maya@dortavik.com")
        .andRespond(json(ok("\"Validated\"")));
    expectCall(HttpMethod.PUT, "/user").andRespond(json(ok(USER)));
    // remove-manager is called between the user update and the add to the team, in this order; the
    // add's reply is the result.
    expectCall(HttpMethod.PUT, "/um/remove-manager").andRespond(json(ok("\"payments\"")));
    expectCall(HttpMethod.PUT, "/um/add-user-to-sd").andRespond(json(ok("\"payments\"")));
    expectRevoke();

    Response<String> response = ssoService.updateTeamUser(
        body("dev@dortavik.com", "ou=backend,ou=engineering,ou=products"), "maya@dortavik.com");

    assertThat(response.getResponse()).isEqualTo("payments");
    server.verify();
  }

  @Test
  void allTeamDataGivesOnePageWithSummaryAndTotal() {
    expectLogin(ADMIN);
    // Paging and filter arguments go as query parameters in this order, with active passed as the
    // string true.
    expectCall(HttpMethod.GET, "/um/all-team-users?pageSize=1&pageNo=0&active=true&searchParam=d"
        + "&email=maya@dortavik.com").andRespond(json(ok("{\"teamUsers\":[{\"email\":\"dev@dortavik.com\","
        + "\"isManager\":false}],\"summary\":[{\"label\":\"products\",\"value\":\"2\"}],"
        + "\"totalEmployees\":2}")));
    expectRevoke();

    TeamUserListDTO page = ssoService.getAllTeamData(ADMIN, PASSWORD, 1, 0, "true", "d",
        "maya@dortavik.com").getResponse();

    assertThat(page.getTeamUsers()).extracting(TeamUser::getEmail).containsExactly("dev@dortavik.com");
    assertThat(page.getSummary()).containsExactly(Map.of("label", "products", "value", "2"));
    assertThat(page.getTotalEmployees()).isEqualTo(2);
  }

  /**
   * Stubs the two lookups getTeamUserFromCn is expected to make: the user by cn, then a POST of
   * that user to /um/sd that returns the team. Each test supplies its own team JSON.
   */
  private TeamUser teamUserIn(String teamJson) {
    server.reset();
    expectLogin(ADMIN);
    expectCall(HttpMethod.GET, "/user?cn=dev@dortavik.com").andRespond(json(ok("[" + USER + "]")));
    // The posted body is the user just found, matched by its name.
    expectCall(HttpMethod.POST, "/um/sd").andExpect(jsonPath("$.name").value("dev@dortavik.com"))
        .andRespond(json(ok(teamJson)));
    expectRevoke();
    TeamUser teamUser =
        ssoService.getTeamUserFromCn("dev@dortavik.com", ADMIN, PASSWORD).getResponse();
    server.verify();
    return teamUser;
  }

  @Test
  void teamUserFromCnWorksOutTheHierarchyFromTheTeamsOu() {
    // The team ou read right to left gives business unit products, department engineering and
    // sub-department backend. The team cn gives the specific department platform.
    TeamUser teamUser = teamUserIn("{\"cn\":\"platform\",\"ou\":\"ou=backend,ou=engineering,"
        + "ou=products\",\"managers\":[\"cn=dev@dortavik.com,ou=hierarchy-users\"]}");

    assertThat(teamUser.getEmail()).isEqualTo("dev@dortavik.com");
    assertThat(teamUser.getBusinessUnit()).isEqualTo("products");
    assertThat(teamUser.getDepartment()).isEqualTo("engineering");
    assertThat(teamUser.getSubDepartment()).isEqualTo("backend");
    assertThat(teamUser.getSpecificDepartment()).isEqualTo("platform");
    assertThat(teamUser.getIsManager()).isTrue();
  }

  @Test
  void teamUserFromCnHandlesATwoLevelOuAndAnotherManager() {
    TeamUser teamUser = teamUserIn("{\"cn\":\"recruiting\",\"ou\":\"ou=people,ou=corporate\","
        + "\"managers\":[\"maya@dortavik.com\"]}");

    assertThat(teamUser.getBusinessUnit()).isEqualTo("corporate");
    assertThat(teamUser.getDepartment()).isEqualTo("people");
    // Here a missing level is null, whereas createTeamUser's validation sends an empty string for
    // the same gap.
    assertThat(teamUser.getSubDepartment()).isNull();
    assertThat(teamUser.getIsManager()).isFalse();
  }

  @Test
  void managerDetailUsesTheUsersOwnLogin() {
    // The login uses the user's own credentials rather than an admin's, and the manager-detail
    // call takes no parameters.
    expectLogin("dev@dortavik.com");
    expectCall(HttpMethod.GET, "/um/manager-detail").andRespond(json(ok(
        "[{\"name\":\"maya@dortavik.com\",\"firstName\":\"Maya\",\"contactNumber\":\"900\"}]")));
    expectRevoke();

    List<AlertUserDetailsDTO> managers =
        ssoService.getManagerDetail("dev@dortavik.com", "dev-pass").getResponse();

    assertThat(managers).extracting(AlertUserDetailsDTO::getName).containsExactly("maya@dortavik.com");
    assertThat(managers.get(0).getContactNumber()).isEqualTo("900");
  }

  @Test
  void userByCnIsTheFirstMatch() {
    expectLogin(ADMIN);
    // The reply is a list, and the result is its first element.
    expectCall(HttpMethod.GET, "/user?cn=dev@dortavik.com").andRespond(json(ok("[" + USER + "]")));
    expectRevoke();

    LdapUser user = ssoService.getUserByCn("dev@dortavik.com", ADMIN, PASSWORD).getResponse();

    assertThat(user.getFirstName()).isEqualTo("Dev");
    server.verify();
  }

  @Test
  void usersByPermissionGroupAreTheMemberCnsOfEveryGroup() throws Exception {
    expectLogin(ADMIN);
    // ou comes before cn in the query.
    expectCall(HttpMethod.GET, "/group?ou=hierarchy-users&cn=viewers").andRespond(json(ok(
        "[{\"cn\":\"viewers\",\"members\":[\"cn=maya@dortavik.com,ou=hierarchy-users\","
            + "\"cn=dev@dortavik.com,ou=hierarchy-users\"]},{\"cn\":\"viewers\"}]")));
    expectRevoke();

    // Members arrive as cn=...,ou=... strings and are reduced to the value after cn=. The second
    // group has no members and adds nothing.
    assertThat(ssoService.getUsersByPermissionGroup("hierarchy-users", "viewers", ADMIN, PASSWORD))
        .containsExactly("maya@dortavik.com", "dev@dortavik.com");
    server.verify();
  }

  @Test
  void usersByPermissionGroupThrowsOnAFailedLoginOrAnEmptyOu() {
    server.expect(requestTo(AUTH_SERVER + "/sso/token"))
        .andRespond(json(failure("Authentication Failure")));
    // Unlike the Response-returning methods, this one throws. A failed login becomes
    // javax.naming.AuthenticationException carrying the server's message.
    assertThat(assertThrows(AuthenticationException.class,
        () -> ssoService.getUsersByPermissionGroup("hierarchy-users", null, ADMIN, "wrong")))
        .hasMessage("Authentication Failure");
    server.verify();

    server.reset();
    expectLogin(ADMIN);
    expectRevoke();
    // An empty ou is rejected after the login with UnsupportedOperationException, and the token is
    // still revoked.
    assertThat(assertThrows(UnsupportedOperationException.class,
        () -> ssoService.getUsersByPermissionGroup("", null, ADMIN, PASSWORD)))
        .hasMessage("Field ou can not be null");
    server.verify();
  }

  @Test
  void otpSignUpGivesTheNewToken() {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("mobile", "9300");
    form.add("otp", "123456");
    form.add("client_id", "security-service");
    form.add("email", "otp@dortavik.com");
    form.add("first_name", "Otto");
    form.add("last_name", "Pal");
    form.add("ou", "dortavik-users");
    // OTP sign-up needs no login or revoke. The form must equal exactly these fields, with the
    // category DORTAVIK_USER sent as ou dortavik-users.
    server.expect(requestTo(AUTH_SERVER + "/verifyOtpAndRegisterUserAndGetAccessToken"))
        .andExpect(method(HttpMethod.POST)).andExpect(content().formData(form))
        .andRespond(json(ok("{\"access_token\":\"new\"}")));
    // The tenant variant sends the same form plus tenant_id to its own URL.
    MultiValueMap<String, String> tenantForm = new LinkedMultiValueMap<>(form);
    tenantForm.add("tenant_id", "tenant-1");
    server.expect(requestTo(AUTH_SERVER + "/verifyOtpAndRegisterUserWithTenantIdAndGetAuthToken"))
        .andExpect(content().formData(tenantForm)).andRespond(json(ok("{\"access_token\":\"new2\"}")));

    assertThat(ssoService.verifyOtpAndRegisterUserAndGetAccessToken("9300", "123456",
        "security-service", "otp@dortavik.com", "Otto", "Pal", LoginUserType.DORTAVIK_USER)
        .getResponse()).isEqualTo("new");
    assertThat(ssoService.verifyOtpAndRegisterUserAndGetAccessTokenWithTenantId("9300", "123456",
        "security-service", "otp@dortavik.com", "Otto", "Pal", LoginUserType.DORTAVIK_USER,
        "tenant-1").getResponse()).isEqualTo("new2");
    server.verify();
  }

  @Test
  void revokeSessionsOfUserResetsThatUsersSessionsWithTheCallersToken() {
    // The caller's token is used as the bearer directly, so there is no login or revoke; the
    // reply's response is a bare number.
    expectCall(HttpMethod.DELETE, "/session-reset-user?username=dev@dortavik.com")
        .andRespond(json(ok("2")));

    assertThat(ssoService.revokeSessionsOfUser(TOKEN, "dev@dortavik.com").getStatus())
        .isEqualTo(Response.RequestStatus.SUCCESS);
    server.verify();
  }
}
