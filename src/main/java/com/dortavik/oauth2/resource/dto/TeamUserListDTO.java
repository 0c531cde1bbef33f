/*
 * Bean bundling a list of TeamUser records, a summary list of string-keyed maps and an employee
 * total. totalEmployees is set independently and is never derived from teamUsers here.
 */
package com.dortavik.oauth2.resource.dto;

import com.dortavik.oauth2.resource.model.TeamUser;

import java.util.List;
import java.util.Map;

public class TeamUserListDTO {
  /**
   * The fields have no access modifier, so classes in the same dto package can read and write them
   * directly, bypassing the setters.
   */
  List<TeamUser> teamUsers;
  List<Map<String,String>> summary;
  int totalEmployees;

  public List<TeamUser> getTeamUsers() {
    return teamUsers;
  }

  public List<Map<String, String>> getSummary() {
    return summary;
  }

  public int getTotalEmployees() {
    return totalEmployees;
  }

  public void setTeamUsers(List<TeamUser> teamUsers) {
    this.teamUsers = teamUsers;
  }

  public void setSummary(List<Map<String, String>> summary) {
    this.summary = summary;
  }

  public void setTotalEmployees(int totalEmployees) {
    this.totalEmployees = totalEmployees;
  }

  public TeamUserListDTO() {
  }

  public TeamUserListDTO(List<TeamUser> teamUsers, List<Map<String, String>> summary,
      int totalEmployees) {
    this.teamUsers = teamUsers;
    this.summary = summary;
    this.totalEmployees = totalEmployees;
  }
}
