package com.torrotro.xlrelease.userdata;

/**
 * Basic user data needed for XLRelease functions (e.g. sending notification emails).
 */
public class UserData {
	private String email;
	private String fullName;
	private boolean found;
	
	/**
	 * Shared sentinel compared by identity in CompositeLdapUserDataProvider; all its fields are
	 * null and found is false.
	 */
	public static final UserData NOT_FOUND = new UserData();
	
	/**
	 * Any instance built through this constructor counts as found, even with null email and full
	 * name.
	 */
	public UserData(String email, String fullName) {
		this.email = email;
		this.fullName = fullName;
		this.found = true;
	}
	private UserData() {
		found = false;
	}

	public String getEmail() {
		return email;
	}
	public String getFullName() {
		return fullName;
	}
	public boolean isFound() {
		return found;
	}
}
