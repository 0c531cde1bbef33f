/*
 * Holds fixed message texts for failures such as missing required fields, a failed token check, an
 * unknown user, denied hierarchy access, duplicate users and a missing ou.
 */
package com.dortavik.oauth2.resource.constants;

public class ErrorMessageConstant {
  
  /**
   * The throwing private constructor stops instantiation, even through reflection, so the class
   * serves only as a holder of static constants.
   */
  private ErrorMessageConstant() {
    throw new IllegalStateException("Utility class");
  }
  
  public static final String NAME_EMAIL_CATEGORY_REQUIRED = "Name, Email and Category are required";
  public static final String EMAIL_REQUIRED = "Email is required";
  public static final String CHECK_TOKEN_FAILED = "Check token failed";
  public static final String NO_USER_CN = "No such user with the cn exists";
  public static final String NO_ACCESS_TO_HIERARCHY = "You are not validated to access the specified hierarchy";
  public static final String USER_ALREADY_EXISTS = "Email, mobile number or employee code already exists";
  public static final String FIELD_OU_REQUIRED = "Field ou can not be null";
}
