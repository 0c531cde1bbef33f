/*
 * Mutable bean grouping a team name with two string lists, members and managers. The all-args
 * constructor stores the given list references, so later changes to those lists show through.
 */
package com.dortavik.oauth2.resource.dto;

import java.util.List;

public class TeamDTO {
  private String team;
  private List<String> members;
  private List<String> managers;


  public String getTeam() {
    return team;
  }

  public List<String> getMembers() {
    return members;
  }

  public List<String> getManagers() {
    return managers;
  }

  public void setTeam(String team) {
    this.team = team;
  }

  public void setMembers(List<String> members) {
    this.members = members;
  }

  public void setManagers(List<String> managers) {
    this.managers = managers;
  }
  /**
   * The no-argument constructor leaves all three fields null.
   */
  public TeamDTO() {
  }
  public TeamDTO(String team, List<String> members,List<String> managers) {
    this.team = team;
    this.members = members;
    this.managers = managers;
  }

}
