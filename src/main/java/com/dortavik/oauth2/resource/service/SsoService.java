/*
 * Declares the account, token and team-hierarchy operations over a directory. These cover
 * creating, updating, deleting and searching users, moving users between groups, issuing, checking
 * and revoking access tokens, OTP registration, and reading the business unit, department,
 * sub-department and specific-department tree. Most methods take explicit adminUsername and
 * adminPassword parameters on every call and return their result inside a Response.
 * revokeUserAccessToken returns nothing and getUsersByPermissionGroup returns a bare list. Each
 * hierarchy lookup takes the levels above it as parameters.
 */
package com.dortavik.oauth2.resource.service;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Service class for managing LDAP authentication login user details and admin credentials.
 *
 */
public interface SsoService {

  /**
   * The admin's credentials travel in the body, beside the user, so the body is the only input.
   */
  public Response<String> createUser(CreateUserBody body);

  /**
   * Takes the same body as createUser plus the LdapGroup list the new user is to join.
   * updateUserWithPermissions also takes the groups to leave.
   */
  public Response<String> createUserWithPermissions(CreateUserBody userBody, List<LdapGroup> addToGroups);

  /**
   * Carries no group lists; the WithPermissions variant and the UpdateGroupBody methods are the
   * ones that take groups.
   */
  public Response<String> updateUser(CreateUserBody body);

  /**
   * Removes the user from removeFromGroups, then adds them to addToGroups. A group in both lists is
   * dropped from both, so the previous and the target lists can be passed as they are.
   */
  public Response<String> updateUserWithPermissions(CreateUserBody userBody, List<LdapGroup> removeFromGroups, List<LdapGroup> addToGroups);

  /**
   * Looks up the user whose cn is the given email.
   */
  public Response<String> checkUserExisting(String adminUsername, String adminPassword, String email);

  /**
   * The body carries its own username and password beside groupCn, groupOu and userCn, so no
   * separate credential parameters are passed. removeUserFromGroup takes the same shape.
   */
  public Response<String> addUserToGroup(UpdateGroupBody body);

  public Response<String> removeUserFromGroup(UpdateGroupBody body);

  /**
   * Works from a plain username and password with no admin pair; the token string it yields is
   * what the two methods below take.
   */
  public Response<String> getUserAccessToken(String username, String password);

  public Response<String> checkUserAccessToken(String token);

  /**
   * Returns void, so the caller gets no outcome from the revoke itself.
   */
  public void revokeUserAccessToken(String token);

  /**
   * Declares a checked NamingException, so directory failures can surface as an exception as well
   * as through the Response.
   */
  public Response<String> updateEmail(String adminUsername, String adminPassword, String oldEmail,
      String newEmail) throws NamingException;

  /**
   * Takes the old and new LoginUserType along with the two emails, so email and category change in
   * one call. toCategoryString gives each type's category name.
   */
  public Response<String> updateEmailAndCategory(String adminUsername, String adminPassword,
      String oldEmail, LoginUserType oldCategory, String newEmail, LoginUserType newCategory)
      throws NamingException;

  /**
   * Each LdapSpecificDepartment returned has the shape TeamUser's constructor reads ou, cn and
   * managers from.
   */
  public Response<List<LdapSpecificDepartment>> getAllSpecificDepartments(String adminUsername, String adminPassword);

  /**
   * pageSize and pageNo pick one page of the results. active, searchParam and email go to the
   * server as its filters.
   */
  public Response<TeamUserListDTO> getAllTeamData(String adminUsername, String adminPassword, int pageSize,
                                                  int pageNo, String active, String searchParam, String email);

  /**
   * manager is the user whose access to the body's specific department is validated.
   */
  public Response<String> createTeamUser(CreateUserBody body, String manager);

  public Response<String> updateTeamUser(CreateUserBody body, String manager);

  /**
   * First of three chained lookups. Each one takes every level above it (business unit, then
   * department, then sub-department) and answers with a list of string maps.
   */
  public Response<List<Map<String, String>>> getDepartmentsByBu(String businessUnit, String adminUsername,
                                                                String adminPassword);
  public Response<List<Map<String, String>>> getSubDepartmentsByDepartment(String businessUnit, String department,
                                                                           String adminUsername, String adminPassword);

  public Response<List<Map<String, String>>> getSpecificDepartmentsBySubDepartment(String businessUnit,
                                                                                   String department,
                                                                                   String subDepartment,
                                                                                   String adminUsername,
                                                                                   String adminPassword);

  public Response<List<AlertUserDetailsDTO>> getAllHierarchyUsersBasic(String adminUsername, String adminPassword);

  /**
   * Takes no hierarchy level, unlike the lookups that narrow by business unit and below.
   */
  public Response<List<Map<String, String>>> getBusinessUnits(String adminUsername, String adminPassword);

  public Response<LdapSpecificDepartment> getSpecificDepartment(String adminUsername, String adminPassword,
                                                                LdapSpecificDepartment ldapSpecificDepartment);

  /**
   * Answers with a TeamUser. That class's two-argument constructor derives businessUnit,
   * department, subDepartment and isManager from a specific department rather than from the user.
   */
  public Response<TeamUser> getTeamUserFromCn(String userCn, String adminUsername, String adminPassword);

  /**
   * The cn comes wrapped in a map rather than as a plain string, and an LdapUser comes back in the
   * Response.
   */
  public Response<LdapUser> deleteUser(Map<String, String> cnMap, String adminUsername, String adminPassword);

  /**
   * Returns raw HashMap lists, so keys and value types are unchecked at compile time and callers
   * must cast each value. The same holds for getHierarchyForUser.
   */
  public Response<List<HashMap>> getAllManagers(String businessUnit, String department,
                                                String subDepartment, String specificDepartment, String userCn,
                                                String adminUsername, String adminPassword);

  public Response<List<HashMap>> getHierarchyForUser(String userCn, String adminUsername, String adminPassword);

  public Response<LdapUser> getUserByCn(String cn, String adminUsername, String adminPassword);

  /**
   * Takes the user's own credentials and sends no cn, so the server answers for that user.
   */
  public Response<List<AlertUserDetailsDTO>> getManagerDetail(String username, String password);

  public Response<List<AlertUserDetailsDTO>> searchTeamUserByName(String query, String adminUsername,
      String adminPassword);

  /**
   * Answers with plain strings rather than user records.
   */
  public Response<List<String>> getUsersUnder(String cn, String adminUsername, String adminPassword);

  public Response<List<AlertUserDetailsDTO>> getMultipleUserDetails(List<String> cnList, String adminUsername,
      String adminPassword);

  /**
   * Takes the four hierarchy levels in order, ending with the specific department's cn; getTeamDTO
   * takes the same four.
   */
  public Response<List<AlertUserDetailsDTO>> getUsersUnderHierarchy(String bu, String dpt, String sDpt, String sDptCn,
      String adminUsername, String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentDetails(String adminUsername, String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentByCn(String cn, String adminUsername,
                                                                         String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentsByMemberUsername(String memberUsername,
                                                                                      String adminUsername,
                                                                                      String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getAllTeamDetails(String adminUsername, String adminPassword);

  public Response<List<TeamDTO>> getUsersInTeams(List<String> sdCns, String adminUsername, String adminPassword);

  public Response<SpecificDepartmentDTO> getTeamDTO(String bu, String dpt, String sDpt, String sDptCn,
                                                    String adminUsername, String adminPassword);

  /**
   * Batch lookup over a list of usernames, answering with a UserTeamDTO list.
   * getSpecificDepartmentsByMemberUsername takes a single member.
   */
  public Response<List<UserTeamDTO>> getAllUsersWithTeams(List<String> usernames, String adminUsername,
                                                          String adminPassword);

  /**
   * The only method that returns a bare list and declares AuthenticationException. A failed login
   * therefore reaches the caller as a checked exception instead of inside a Response.
   */
  public List<String> getUsersByPermissionGroup(
      String ou, String cn, String adminUsername, String adminPassword
  ) throws AuthenticationException;

  public Response<List<LdapUser>> searchUsersByEmailMobileCodeContains(
      String searchString, String adminUsername, String adminPassword
  );

  /**
   * Takes no admin pair. The mobile number and otp come together with clientId, the profile fields
   * and a LoginUserType.
   */
  public Response<String> verifyOtpAndRegisterUserAndGetAccessToken(String mobile, String otp,
                                                                    String clientId, String email,
                                                                    String firstName, String lastName,
                                                                    LoginUserType loginUserType);

  /**
   * Takes a caller's access token instead of admin credentials, and revokes every token of
   * username.
   */
  public Response<String> revokeSessionsOfUser(String accessToken, String username);

  /**
   * Has the same parameters as verifyOtpAndRegisterUserAndGetAccessToken plus a trailing tenantId.
   */
  public Response<String> verifyOtpAndRegisterUserAndGetAccessTokenWithTenantId(String mobile, String otp,
                                                                    String clientId, String email,
                                                                    String firstName, String lastName,
                                                                    LoginUserType loginUserType, String tenantId);

  /**
   * Takes only the search string; searchAmongReportees adds a managerCn to a name query.
   */
  public Response<List<LdapUser>> searchUsersByName(String searchString, String adminUsername,
                                                    String adminPassword);

  /**
   * Takes several manager cns at once and answers with a single list of ReportingManagerDTO.
   */
  public Response<List<ReportingManagerDTO>> getDirectReports(List<String> managerCns, String adminUsername, String adminPassword);

  public Response<List<LdapUser>> searchAmongReportees(String managerCn, String subOrdinateName,
                                                       String adminUsername, String adminPassword);
}
