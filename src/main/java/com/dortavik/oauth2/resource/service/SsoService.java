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
   * The create and update calls take no admin credentials, so the body is their only input.
   */
  public Response<String> createUser(CreateUserBody body);

  public Response<String> createUserWithPermissions(CreateUserBody userBody, List<LdapGroup> permissions);

  public Response<String> updateUser(CreateUserBody body);

  /**
   * Takes both the previous and the target permission lists, not just the target one.
   */
  public Response<String> updateUserWithPermissions(CreateUserBody userBody, List<LdapGroup> oldPermissions, List<LdapGroup> newPermissions);

  /**
   * The category is a plain string, not LoginUserType, so the compiler does not check its value.
   */
  public Response<String> checkUserExisting(String adminUsername, String username, String category);

  public Response<String> addUserToGroup(UpdateGroupBody body);

  public Response<String> removeUserFromGroup(UpdateGroupBody body);

  public Response<String> getUserAccessToken(String adminUsername, String username);

  public Response<String> checkUserAccessToken(String token);

  /**
   * Returns nothing, so the caller gets no result from a revocation.
   */
  public void revokeUserAccessToken(String token);

  /**
   * The two email methods declare NamingException, so directory failures here reach the caller as
   * checked exceptions instead of inside a Response.
   */
  public Response<String> updateEmail(String adminUsername, String adminPassword, String oldEmail,
      String newEmail) throws NamingException;

  /**
   * Takes the old and new LoginUserType, so one call can change both email and category.
   */
  public Response<String> updateEmailAndCategory(String adminUsername, String adminPassword,
      String newEmail, LoginUserType oldUserType, String oldEmail, LoginUserType newUserType)
      throws NamingException;

  public Response<List<LdapSpecificDepartment>> getAllSpecificDepartments(String adminUsername, String adminPassword);

  /**
   * page and size pick one slice of the results. businessUnit, department and subDepartment narrow
   * it using the same levels TeamUser reads from an ou.
   */
  public Response<TeamUserListDTO> getAllTeamData(String adminUsername, String adminPassword, int page,
                                                  int size, String businessUnit, String department, String subDepartment);

  public Response<String> createTeamUser(CreateUserBody body, String specificDepartmentCn);

  public Response<String> updateTeamUser(CreateUserBody body, String specificDepartmentCn);

  /**
   * Each level is scoped by all of its ancestors: departments by business unit, sub departments by
   * business unit and department, and specific departments by all three.
   */
  public Response<List<Map<String, String>>> getDepartmentsByBu(String adminUsername, String adminPassword,
                                                                String businessUnit);
  public Response<List<Map<String, String>>> getSubDepartmentsByDepartment(String adminUsername, String adminPassword,
                                                                           String businessUnit, String department);

  public Response<List<Map<String, String>>> getSpecificDepartmentsBySubDepartment(String adminUsername,
                                                                                   String adminPassword,
                                                                                   String businessUnit,
                                                                                   String department,
                                                                                   String subDepartment);

  public Response<List<AlertUserDetailsDTO>> getAllHierarchyUsersBasic(String adminUsername, String adminPassword);

  public Response<List<Map<String, String>>> getBusinessUnits(String adminUsername, String adminPassword);

  public Response<LdapSpecificDepartment> getSpecificDepartment(String adminUsername, String adminPassword,
                                                                LdapSpecificDepartment ldapSpecificDepartment);

  public Response<TeamUser> getTeamUserFromCn(String userCn, String adminUsername, String adminPassword);

  public Response<LdapUser> deleteUser(Map<String, String> cnMap, String adminUsername, String adminPassword);

  /**
   * Returns raw HashMap rows rather than a DTO, so the compiler does not check key names or value
   * types.
   */
  public Response<List<HashMap>> getAllManagers(String businessUnit, String department,
                                                String subDepartment, String specificDepartment, String userCn,
                                                String adminUsername, String adminPassword);

  public Response<List<HashMap>> getHierarchyForUser(String userCn, String adminUsername, String adminPassword);

  public Response<LdapUser> getUserByCn(String cn, String adminUsername, String adminPassword);

  /**
   * Unlike its siblings, this takes an admin username but no password.
   */
  public Response<List<AlertUserDetailsDTO>> getManagerDetail(String adminUsername, String userCn);

  public Response<List<AlertUserDetailsDTO>> searchTeamUserByName(String query, String adminUsername,
      String adminPassword);

  public Response<List<String>> getUsersUnder(String cn, String adminUsername, String adminPassword);

  public Response<List<AlertUserDetailsDTO>> getMultipleUserDetails(List<String> cnList, String adminUsername,
      String adminPassword);

  public Response<List<AlertUserDetailsDTO>> getUsersUnderHierarchy(String bu, String dpt, String sDpt, String sDptCn,
      String adminUsername, String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentDetails(String adminUsername, String adminPassword);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentByCn(String adminUsername, String adminPassword,
                                                                         String cn);

  public Response<List<SpecificDepartmentDTO>> getSpecificDepartmentsByMemberUsername(String adminUsername,
                                                                                      String adminPassword,
                                                                                      String memberUsername);

  public Response<List<SpecificDepartmentDTO>> getAllTeamDetails(String adminUsername, String adminPassword);

  public Response<List<TeamDTO>> getUsersInTeams(List<String> sdCns, String adminUsername, String adminPassword);

  public Response<SpecificDepartmentDTO> getTeamDTO(String adminUsername, String adminPassword, String bu, String dpt,
                                                    String sDpt, String sDptCn);

  public Response<List<UserTeamDTO>> getAllUsersWithTeams(List<String> sdCns, String adminUsername,
                                                          String adminPassword);

  /**
   * This is the only method that returns a bare list and declares AuthenticationException, so a
   * credential failure surfaces as an exception, not a Response.
   */
  public List<String> getUsersByPermissionGroup(
      String adminUsername, String adminPassword, String businessUnit, String permissionGroupName
  ) throws AuthenticationException;

  public Response<List<LdapUser>> searchUsersByEmailMobileCodeContains(
      String adminUsername, String adminPassword, String searchString
  );

  public Response<String> verifyOtpAndRegisterUserAndGetAccessToken(String userKey, String serviceName,
                                                                    String username, String mobile,
                                                                    String otp, String name,
                                                                    LoginUserType loginUserType);

  /**
   * Identifies the user by cn and ou and takes no admin credentials.
   */
  public Response<String> revokeSessionsOfUser(String userCn, String userOu);

  /**
   * Same parameters as the method above plus tenantId, so keep the two lists aligned when changing
   * either.
   */
  public Response<String> verifyOtpAndRegisterUserAndGetAccessTokenWithTenantId(String userKey, String serviceName,
                                                                    String username, String mobile,
                                                                    String otp, String name,
                                                                    LoginUserType loginUserType, String tenantId);

  public Response<List<LdapUser>> searchUsersByName(String adminUsername, String adminPassword,
                                                    String searchString);

  public Response<List<ReportingManagerDTO>> getDirectReports(List<String> managerCns, String adminUsername, String adminPassword);

  public Response<List<LdapUser>> searchAmongReportees(String managerCn, String subOrdinateName,
                                                       String adminUsername, String adminPassword);
}
