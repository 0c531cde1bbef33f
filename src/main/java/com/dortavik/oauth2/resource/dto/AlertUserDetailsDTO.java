/*
 * Carries one user's name and contact details, as in manager-detail replies.
 */
package com.dortavik.oauth2.resource.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlertUserDetailsDTO {
  private String name;
  private String firstName;
  private String lastName;
  private String contactNumber;
}
