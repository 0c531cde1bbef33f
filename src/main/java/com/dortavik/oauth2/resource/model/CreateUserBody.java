package com.dortavik.oauth2.resource.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The admin's credentials, the user to write and, for team users, the team to put them in.
 */
@Getter
@Setter
public class CreateUserBody {
  private String username;
  private String password;
  private LdapUser ldapUser;
  private LdapSpecificDepartment ldapSpecificDepartment;
}
