/*
 * Shares small constants: a comma as both text and char, an empty string, and the key name used
 * for error entries.
 */
package com.dortavik.oauth2.resource.constants;

public class KeyConstants {

  private KeyConstants() {
    throw new IllegalStateException("Utility class");
  }

  public static final String COMMA_SIGN = ",";  
  public static final char COMMA_SIGN_CHARACTER = ',';
  public static final String EMPTY_STRING = "";
  public static final String ERROR_KEY = "error";
}
