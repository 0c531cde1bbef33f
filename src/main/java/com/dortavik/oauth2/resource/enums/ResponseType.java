/*
 * Lists constants naming generic container types and the LDAP and PrimeUser model types.
 */
package com.dortavik.oauth2.resource.enums;

public enum ResponseType {
    MAP,
    LIST,
    STRING,
    ARRAYLIST,
    LDAPSPECIFICDEPARTMENT,
    LDAPUSER,
    PRIMEUSER,
    PRIMEUSERLISTDTO,
    HASHMAP
}
