/*
 * One team, where it sits in the business unit, department and sub-department hierarchy, and the
 * names of its managers and members.
 */
package com.dortavik.oauth2.resource.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SpecificDepartmentDTO {
  private String businessUnit;
  private String department;
  private String subDepartment;
  private String specificDepartment;
  private List<String> managers;
  private List<String> members;
}
