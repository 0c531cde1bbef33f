/*
 * Names the configuration property keys for the authorization server's base URL, client id and
 * client secret, and for the open-access URL patterns. The values themselves come from
 * configuration.
 */
package com.dortavik.oauth2.resource.constants;

public class PropertiesConstant {

  private PropertiesConstant() {
    throw new IllegalStateException("Utility class");
  }
  
  public static final String AUTH_SERVER_BASE_URL = "auth.server.base.url";
  public static final String AUTH_SERVER_CLIENT_ID = "auth.server.client.id";
  public static final String AUTH_SERVER_CLIENT_SECRET = "auth.server.client.secret";
  public static final String OPEN_ACCESS_URL_PATTERNS = "open.access.url.patterns";
}
