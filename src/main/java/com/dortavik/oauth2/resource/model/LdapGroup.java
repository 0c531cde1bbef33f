/*
 * Mutable holder for one LDAP group: its cn and ou, its object classes, its permissions and its
 * member list. Lombok generates the accessors, both constructors and value-based equals and
 * hashCode.
 */
package com.dortavik.oauth2.resource.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class LdapGroup {
    private String cn;
    private String ou;
    private List<String> objectClass;
    private List<String> permissions;
    private List<String> members;
}
