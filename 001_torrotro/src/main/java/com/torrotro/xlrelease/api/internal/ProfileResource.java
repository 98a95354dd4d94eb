/*
 * Reads and updates the authenticated user's profile at /profile with JSON. Both methods find the
 * profile by the authenticated user name. Each replies with a UserAccount holding the profile and
 * whether the user exists in the user repository. Saving copies the editable fields and, when a
 * password is supplied for a repository user, changes it through UserService.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;

import java.net.HttpURLConnection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/profile")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ProfileResource {
    private UserProfileService userProfileService;
    private UserService userService;
    private Users users;

    @Autowired
    public ProfileResource(UserProfileService userProfileService, UserService userService, Users users) {
        this.userProfileService = userProfileService;
        this.userService = userService;
        this.users = users;
    }

    @GET
    public UserAccount getProfile() {
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile userProfile = userProfileService.findByUsername(authenticatedUsername);
        return new UserAccount(
            userProfile.getName(),
            userProfile,
            users.userExistsInRepository(authenticatedUsername));
    }

    @PUT
    public UserAccount saveProfile(UserAccount account) {
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile profile = userProfileService.findByUsername(authenticatedUsername);

        // Only these five fields are copied. The profile is saved before any password change, so
        // these updates stay stored even when the password change fails.
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setDateFormat(account.getDateFormat());
        profile.setTimeFormat(account.getTimeFormat());
        profile.setFirstDayOfWeek(account.getFirstDayOfWeek());
        userProfileService.updateProfile(profile);

        // The password is changed only for users present in the repository; for other users a
        // supplied password is ignored without error.
        if (account.hasPassword() && users.userExistsInRepository(authenticatedUsername)) {
            // A blank previous password fails with IllegalArgumentException before UserService is
            // called.
            Preconditions.checkArgument(Strings.isNotBlank(account.getPreviousPassword()), "Previous password must be provided when changing the password.");
            try {
                userService.modifyPassword(authenticatedUsername, account.getPassword(), account.getPreviousPassword());
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from UserService is rewrapped so that the annotation
                // below turns it into an HTTP 400 response.
                throw new InvalidPreviousPasswordException(e);
            }
        }
        return new UserAccount(profile.getName(), profile, users.userExistsInRepository(authenticatedUsername));
    }

    /**
     * The annotation maps this exception to HTTP 400, so a wrong previous password is reported as
     * a bad request.
     */
    @HttpResponseCodeResult(statusCode = HttpURLConnection.HTTP_BAD_REQUEST)
    public static class InvalidPreviousPasswordException extends DeployitException {
        public InvalidPreviousPasswordException(Throwable cause) {
            super(cause);
        }
    }
}
