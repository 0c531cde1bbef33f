/*
 * Serializable holder of a specific department's cn, ou, members and managers; TeamUser's
 * constructor reads it.
 */
package com.dortavik.oauth2.resource.model;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LdapSpecificDepartment implements Serializable {

  private String cn;
  private String ou;
  private List<String> allMembers;
  private List<String> managers;

}
