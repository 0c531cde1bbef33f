/*
 * Bean pairing a user string with a list of team names, filled either through setters or through
 * the two-argument constructor.
 */
package com.dortavik.oauth2.resource.dto;

import java.util.List;

public class UserTeamDTO {
  private String user;
  private List<String> teams;

  public String getUser() {
    return user;
  }

  public List<String> getTeams() {
    return teams;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setTeams(List<String> teams) {
    this.teams = teams;
  }

  public UserTeamDTO() {
  }

  public UserTeamDTO(String user, List<String> teams) {
    this.user = user;
    this.teams = teams;
  }
}
