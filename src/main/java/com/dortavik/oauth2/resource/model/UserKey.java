package com.dortavik.oauth2.resource.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * The credentials that a cached token belongs to. Two keys with the same name and password share
 * one token.
 */
@EqualsAndHashCode
@AllArgsConstructor
public class UserKey {
  public final String name;
  public final String password;
}
