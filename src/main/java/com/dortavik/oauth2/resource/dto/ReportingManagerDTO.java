/*
 * Lombok @Data bean holding a username and its list of LdapUser reportees.
 */
package com.dortavik.oauth2.resource.dto;

import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.List;

import lombok.Data;

@Data
public class ReportingManagerDTO {
  private String username;
  private List<LdapUser> reportees;
}
