/*
 * Mutable holder pairing an LdapUser with four organisational-level strings, from business unit
 * down to specific department; the no-argument constructor leaves every field null until its
 * setter runs.
 */
package com.dortavik.oauth2.resource.model;

public class HierarchyUser {
	
	private LdapUser user;
	/**
	 * The four levels are independent fields, so nothing requires a lower level to be set only
	 * when a higher one is.
	 */
	private String businessUnit;
	private String department;
	private String subDepartment;
	private String specificDepartment;
	
	public HierarchyUser(){}
	
	public LdapUser getUser() {
		return user;
	}
	public String getBusinessUnit() {
		return businessUnit;
	}
	public String getDepartment() {
		return department;
	}
	public String getSubDepartment() {
		return subDepartment;
	}
	public String getSpecificDepartment() {
		return specificDepartment;
	}
	/**
	 * Stores the reference as given, with no null check or copy.
	 */
	public void setUser(LdapUser user) {
		this.user = user;
	}
	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public void setSubDepartment(String subDepartment) {
		this.subDepartment = subDepartment;
	}
	public void setSpecificDepartment(String specificDepartment) {
		this.specificDepartment = specificDepartment;
	}
	
		
}
