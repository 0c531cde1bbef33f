/*
 * Request body for SsoService.addUserToGroup and removeUserFromGroup. It holds its own username
 * and password, the group's cn and ou, and the user's cn. The fields are mutable, unvalidated and
 * null until set.
 */
package com.dortavik.oauth2.resource.model;

public class UpdateGroupBody {

  private String username;
  private String password;
  private String groupCn;
  private String groupOu;
  private String userCn;

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setGroupCn(String groupCn) {
    this.groupCn = groupCn;
  }

  public void setGroupOu(String groupOu) {
    this.groupOu = groupOu;
  }

  public void setUserCn(String userCn) {
    this.userCn = userCn;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getGroupCn() {
    return groupCn;
  }

  public String getGroupOu() {
    return groupOu;
  }

  public String getUserCn() {
    return userCn;
  }
}
