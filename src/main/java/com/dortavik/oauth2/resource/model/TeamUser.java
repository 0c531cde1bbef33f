/*
 * Flattens an LdapUser and its specific department into one team-member record. The two-argument
 * constructor copies the user's profile fields. It then splits the department's ou string into
 * business unit, department and sub-department with three private parsers, and decides isManager
 * from the department's manager list.
 */
package com.dortavik.oauth2.resource.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TeamUser {

  private String name;
  private String firstName;
  private String lastName;
  private String email;
  private String employeeCode;
  private String contactNumber;
  private String role;
  private String level;
  private String location;
  private String dateOfJoining;
  private String dateOfResignation;
  private String businessUnit;
  private String department;
  private String subDepartment;
  private String specificDepartment;
  private String reportingManager;
  private Boolean isManager;


  /**
   * With no department, isManager stays false. It turns true when any manager entry contains the
   * user's name, ignoring case, and it is true for a department that has no cn. managers must be
   * non-null whenever cn is set.
   */
  public TeamUser(LdapUser ldapUser, LdapSpecificDepartment ldapSpecificDepartment) {
    this.firstName = ldapUser.getFirstName();
    this.lastName = ldapUser.getLastName();
    // email is filled from the user's name, which is also the value matched against the managers.
    this.email = ldapUser.getName();
    this.role = ldapUser.getRole();
    this.location = ldapUser.getLocation();
    this.contactNumber = ldapUser.getContactNumber();
    this.dateOfJoining = ldapUser.getDateOfJoining();
    this.employeeCode = ldapUser.getEmployeeCode();
    this.level = ldapUser.getLevel();
    if (ldapUser.getReportingManager() != null) {
      this.reportingManager = ldapUser.getReportingManager();
    }
    this.isManager = false;
    if (ldapSpecificDepartment != null && ldapSpecificDepartment.getOu() != null) {
      this.businessUnit = getBuFromOu(ldapSpecificDepartment.getOu());
      this.department = getDepartmentFromOu(ldapSpecificDepartment.getOu());
      this.subDepartment = getSubDepartmentFromOu(ldapSpecificDepartment.getOu());
    }
    if (ldapSpecificDepartment !=null && ldapSpecificDepartment.getCn() != null) {
      this.specificDepartment = ldapSpecificDepartment.getCn();
      ldapSpecificDepartment.getManagers().forEach(manager -> {
        if (manager.toLowerCase().contains(ldapUser.getName().toLowerCase())) {
          this.isManager = true;
        }
      });
    } else if (ldapSpecificDepartment != null) {
      this.isManager = true;
    }
  }

  /**
   * Takes the text after the last '=', so "ou=Sub,ou=Dept,ou=BU" gives "BU", and "ou=BU" gives
   * "BU" too.
   */
  private String getBuFromOu(String ou) {
    return ou.substring(ou.lastIndexOf('=') + 1);
  }

  /**
   * Needs at least two commas, so "ou=Dept,ou=BU" gives null. Offset 3 skips a three-character key
   * such as "ou=", so "ou=Sub,ou=Dept,ou=BU" gives "Sub". When the first '=' is not at index 2,
   * the whole first segment is kept.
   */
  private String getSubDepartmentFromOu(String ou) {
    if (!ou.contains(","))
      return null;
    if (ou.indexOf(',') == ou.lastIndexOf(','))
      return null;
    if (ou.indexOf('=') != 2)
      return ou.substring(0, ou.indexOf(','));
    return ou.substring(3, ou.indexOf(','));
  }

  /**
   * With one comma, the first segment's value is returned: "ou=Dept,ou=BU" gives "Dept". With two,
   * first comma plus 4 skips ",ou=", so "ou=Sub,ou=Dept,ou=BU" gives "Dept" (indices 10 to 14).
   */
  private String getDepartmentFromOu(String ou) {
    if (!ou.contains(","))
      return null;
    if (ou.indexOf(',') == ou.lastIndexOf(','))
      return ou.substring(3, ou.indexOf(','));
    return ou.substring(ou.indexOf(',') + 4, ou.lastIndexOf(','));
  }

}
