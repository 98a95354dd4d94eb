/*
 * Knows only the administrator: an admin gets a fixed entry with an empty email and a display
 * name, and everyone else gets NOT_FOUND.
 */
package com.torrotro.xlrelease.userdata;

import com.torrotro.xlrelease.security.XLReleasePermissions;

public class DefaultUserDataProvider implements UserDataProvider {
	private static final UserData ADMIN_USERDATA = new UserData("", "XL Release Administrator");

	@Override
	public UserData getUserData(String username) {
		if (XLReleasePermissions.isAdmin(username)) {
			return ADMIN_USERDATA;
		}
		return UserData.NOT_FOUND;
	}
}
