package com.dortavik.oauth2.resource.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as the auth server stores it. name holds the email and serves as the user's cn; ou holds
 * the category, such as "dortavik-users".
 */
@Getter
@Setter
public class LdapUser {
  private String name;
  private String firstName;
  private String lastName;
  private String ou;
  private String role;
  private String location;
  private String contactNumber;
  private String dateOfJoining;
  private String employeeCode;
  private String level;
  private String reportingManager;
}
