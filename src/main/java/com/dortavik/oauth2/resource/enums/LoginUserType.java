/*
 * Lists the kinds of login user and maps each one to a fixed, lowercase, hyphenated category
 * string.
 */
package com.dortavik.oauth2.resource.enums;

public enum LoginUserType {
  DORTAVIK_USER,
  EXTERNAL_CLIENT,
  PILOT,
  CHAT_BOT_USER,
  HIERARCHY_USER,
  USER_MANAGER;

  /**
   * Every constant has its own case, so null comes back only for a constant that is added without
   * one.
   */
  public String toCategoryString() {
    switch (this) {
      case DORTAVIK_USER:
        return "dortavik-users";
      case EXTERNAL_CLIENT:
        return "external-clients";
      case PILOT:
        return "pilots";
      case CHAT_BOT_USER:
        return "chat-bot-users";
      case HIERARCHY_USER:
        return "hierarchy-users";
      case USER_MANAGER:
        return "user-managers";
      default:
        return null;
    }
  }

}
