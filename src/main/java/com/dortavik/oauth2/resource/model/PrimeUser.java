/*
 * Builds a flat user record from an LdapUser and an optional LdapSpecificDepartment. User fields
 * are copied directly. Business unit, department and sub-department are cut from the department's
 * comma-separated ou string. isManager is set when any manager entry contains the user's name,
 * ignoring case.
 */
package com.dortavik.oauth2.resource.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PrimeUser {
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

    public PrimeUser(LdapUser ldapUser, LdapSpecificDepartment ldapSpecificDepartment) {
        // Simple Mapping of ldap data to PrimeData
        this.firstName = ldapUser.getFirstName();
        this.lastName = ldapUser.getLastName();
        this.email = ldapUser.getName();
        this.role = ldapUser.getRole();
        this.location = ldapUser.getLocation();
        this.contactNumber = ldapUser.getContactNumber();
        this.dateOfJoining = ldapUser.getDateOfJoining();

        this.employeeCode = ldapUser.getEmployeeCode();
        this.level = ldapUser.getLevel();
        if(null != ldapUser.getReportingManager() ) {
            this.reportingManager =  ldapUser.getReportingManager();
        }

        // Defaults to false so the flag is non-null when no department is given.
        this.isManager = false;

        // Get Department info
        if(null != ldapSpecificDepartment && null != ldapSpecificDepartment.getOu()) {
            this.businessUnit = getBuFromOu(ldapSpecificDepartment.getOu());
            this.department = getDepartmentFromOu(ldapSpecificDepartment.getOu());
            this.subDepartment = getSubDepartmentFromOu(ldapSpecificDepartment.getOu());
        }
        if(null != ldapSpecificDepartment && null != ldapSpecificDepartment.getCn() ) {
            this.specificDepartment = ldapSpecificDepartment.getCn();
            // This is a substring match, not equality; getManagers() and ldapUser.getName() must
            // be non-null or this throws.
            ldapSpecificDepartment.getManagers().stream().forEach((manager) -> {
                if(manager.toLowerCase().contains(ldapUser.getName().toLowerCase())) {
                    this.isManager = true;
                }
            });
        }
    }

    /**
     * Extract the BU from OU and also remove the OU and CN key from result
     */
    private String getBuFromOu(String ou) {
        // Keeps the text after the last '=', so "ou=S,ou=D,ou=B" gives "B"; with no '=' the whole
        // string is returned.
        return ou.substring(ou.lastIndexOf('=')+1);
    }

    /**
     * Extract the SubDepartment from OU and also remove the OU and CN key from result
     */
    private String getSubDepartmentFromOu(String ou) {
        if(!ou.contains(",")) return null;
        // With fewer than two commas there is no sub-department.
        if(ou.indexOf(',') == ou.lastIndexOf(',')) return null;
        // If the first '=' is not at index 2, the first segment is returned whole; otherwise the
        // three-character key is skipped, so "ou=S,ou=D,ou=B" gives "S".
        if(ou.indexOf('=') != 2) {
            return ou.substring(0, ou.indexOf(','));
        }
        return  ou.substring(3, ou.indexOf(','));
    }

    /**
     * Extract the Department from OU and also remove the OU and CN key from result
     */
    private String getDepartmentFromOu(String ou){
        if(!ou.contains(",")) return null;
        // With exactly one comma the first segment minus its key is used, so "ou=D,ou=B" gives
        // "D".
        if(ou.indexOf(',') == ou.lastIndexOf(',')) {
            return ou.substring(3, ou.indexOf(','));
        }
        // This skips comma plus "ou=" up to the last comma, so "ou=S,ou=D,ou=B" gives "D".
        return ou.substring(ou.indexOf(',') + 4, ou.lastIndexOf(','));
    }
}
