package com.torrotro.xlrelease.userdata;

/**
 * Provides access to basic user data needed for XLRelease functions (e.g. sending notification emails).
 * When a user is not known to an implementation, it *MUST* return UserData.NOT_FOUND.
 */
public interface UserDataProvider {
	/**
	 * Implementations must return UserData.NOT_FOUND rather than null for unknown users.
	 */
	UserData getUserData(String username);
}
