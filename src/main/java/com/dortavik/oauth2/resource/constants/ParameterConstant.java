/*
 * Collects the parameter, claim and field names used across the resource server, from token claims
 * read by UserAccessTokenConverter to request, paging and organisational unit names. Keeping them
 * here lets every user of a key agree on its exact spelling.
 */
package com.dortavik.oauth2.resource.constants;

public class ParameterConstant {

  /**
   * Throws so the class can never be instantiated.
   */
  private ParameterConstant() {
    throw new IllegalStateException("Utility class");
  }

  public static final String CLIENT_ID = "client_id";
  public static final String GRANT_TYPE = "grant_type";
  /**
   * USERNAME and USER_NAME differ only by the underscore and are different keys, so they are not
   * interchangeable.
   */
  public static final String USERNAME = "username";
  public static final String USER_NAME = "user_name";
  public static final String PASSWORD = "password";
  public static final String TOKEN = "token";
  /**
   * EMAIL through EMPLOYEE_CODE, together with OU, must match the token's claim names exactly,
   * because UserAccessTokenConverter looks the claims up by these keys.
   */
  public static final String EMAIL = "email";
  public static final String MOBILE = "mobile";
  public static final String FIRST_NAME = "first_name";
  public static final String LAST_NAME = "last_name";
  public static final String EMPLOYEE_CODE = "employee_code";
  public static final String AUTHORITIES = "authorities";
  public static final String OLD_EMAIL = "oldEmail";
  public static final String NEW_EMAIL = "newEmail";
  public static final String OU = "ou";
  public static final String TENANT_ID = "tenant_id";
  public static final String OLD_OU = "oldOu";
  public static final String NEW_OU = "newOu";
  public static final String CN = "cn";
  public static final String GROUP_CN = "groupCn";
  public static final String GROUP_CN_LIST = "groupCnList";
  public static final String GROUP_OU = "groupOu";
  public static final String USER_CN = "userCn";
  public static final String ACCESS_TOKEN = "accessToken";
  public static final String NAME = "name";
  /**
   * Unlike the camelCase keys around it, this value is hyphenated.
   */
  public static final String HIERARCHY_USERS = "hierarchy-users";
  public static final String PAGE_SIZE = "pageSize";
  public static final String PAGE_NO = "pageNo";
  public static final String ACTIVE = "active";
  public static final String SEARCH_PARAMETER = "searchParam";
  public static final String LABEL = "label";
  public static final String VALUE = "value";
  public static final String USER = "user";
  public static final String OTP = "otp";
  /**
   * Includes a trailing space, so a token can be appended directly: "Bearer " + "abc" gives
   * "Bearer abc".
   */
  public static final String BEARER = "Bearer ";
  public static final String DEPARTMENT = "department";
  public static final String SUB_DEPARTMENT = "subDepartment";
  public static final String SPECIFIC_DEPARTMENT = "specificDepartment";
  public static final String BUSINESS_UNIT = "businessUnit";
  /**
   * BU differs from BUSINESS_UNIT in both spelling and value, so the two keys never collide.
   */
  public static final String BU = "BU";
  public static final String SEARCH_STRING_PARAM = "searchString";
}
