package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.internal.ProfileResource;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ChangePasswordView;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.deployit.booter.local.utils.Strings.isBlank;
import static com.torrotro.deployit.booter.local.utils.Strings.isNotBlank;
import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY;

/**
 * REST API endpoint for user management.
 */
@Path("/api/v1/users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AllCILevels
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class UserApi implements ApiService {

    private static final Logger logger = LoggerFactory.getLogger(UserApi.class);

    private UserProfileService userProfileService;
    private PermissionChecker permissions;
    private Users users;
    private UserService userService;
    private SessionService sessionService;

    @Override
    public String serviceName() {
        return "userApi";
    }

    @Autowired
    public UserApi(UserProfileService userProfileService,
                    PermissionChecker permissions,
                    Users users,
                    UserService userService,
                    SessionService sessionService) {
        this.userProfileService = userProfileService;
        this.permissions = permissions;
        this.users = users;
        this.userService = userService;
        this.sessionService = sessionService;
    }

    /**
     * Creates a new user.
     *
     * @param username the name of the user (from the path)
     * @param userAccount the information for the user to be created
     * @return the created user
     */
    @POST
    @Path("/{username:[^/]+}")
    @Timed
    public Response createUser(@PathParam("username") String username, UserAccount userAccount) {
        // The username from the path overrides any username in the body.
        userAccount.setUsername(username);
        UserAccount result = createUser(userAccount);
        return Response.ok(result).build();
    }

    /**
     * Updates an existing user.
     *
     * @param username the name of the user (from the path)
     * @param userAccount the (updated) information for the user to be updated
     * @return the updated user
     */
    @PUT
    @Path("/{username:.*}")
    @Timed
    public Response updateUser(@PathParam("username") String username, UserAccount userAccount) {
        // The email is checked here and again inside createUser, but the body-only updateUser does
        // not check it. Java API callers of that overload skip email validation.
        checkEmail(userAccount.getEmail());
        userAccount.setUsername(username);
        UserAccount result = updateUser(userAccount);
        return Response.ok(result).build();
    }

    /**
     * Updates multiple existing users.
     * @param userAccounts the (updated) informations for users to be updates
     * @return 204 No Content
     */
    @PUT
    @Timed
    public Response updateUsersRest(Collection<UserAccount> userAccounts) {
        // An empty collection still passes the permission check and is sent to the service as an
        // empty array.
        updateUsers(userAccounts);
        return Response.noContent().build();
    }

    /**
     * Updates the password for the logged user or requires special global permission to reset a password
     * on any user.
     *
     * @param username the name of the user
     * @param changePasswordView posted json with the new password and optionally the old password
     * @return 204 no content if successful
     */
    @POST
    @Path("/{username:[^/]+}/password")
    @Timed
    public Response updatePassword(@PathParam("username") String username, ChangePasswordView changePasswordView) {
        updatePassword(username, changePasswordView.getCurrentPassword(), changePasswordView.getNewPassword());
        return Response.noContent().build();

    }

    /**
     * Deletes a user
     *
     * @param username the name of the user (from the path)
     * @return 204 No Content
     */
    @DELETE
    @Path("/{username:.*}")
    @Timed
    public Response deleteUserRest(@PathParam("username") String username) {
        deleteUser(username);
        return Response.noContent().build();
    }

    /**
     * Returns all users matching the filters
     *
     * @param email email filter
     * @param fullName full name filter
     * @param loginAllowed login allowed filter
     * @param external external filter
     * @param page the page to return
     * @param resultsPerPage      the number of results to return per page
     * @return all users matching the filters
     */
    @GET
    @PublicApiMember
    @Timed
    public List<UserAccount> findUsers(@QueryParam("email") String email, @QueryParam("fullName") String fullName,  @QueryParam("loginAllowed") Boolean loginAllowed,  @QueryParam("external") Boolean external,
                                       @QueryParam("page") @DefaultValue("0") Long page,
                                       @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage) {
        // loginAllowed is passed to the search, but the external filter runs in memory after
        // paging. A page can therefore hold fewer than resultsPerPage entries even when later
        // pages have more.
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        List<UserProfile> userProfiles = userProfileService.search(email, fullName, loginAllowed, page, resultsPerPage);
        List<String> internalNames = users.getRepositoryUsernames();
        // A user is internal when its canonical ID is in the repository username list; every other
        // profile counts as external. A null external parameter keeps both kinds.
        return userProfiles.stream().map(up -> new UserAccount(up.getCanonicalId(), up, internalNames.contains(up.getCanonicalId()))).filter(ua -> external == null || ua.isExternal() == external).collect(Collectors.toList());
    }

    /**
     * Returns a user matching the given username
     *
     * @param username the name of the user (from the path)
     * @return a user matching the given username
     */
    @GET
    @Path("/{username:.*}")
    @PublicApiMember
    @Timed
    public UserAccount getUser(@PathParam("username") String username) {
        // Users may read their own account. Reading anyone else's needs the global EDIT_SECURITY
        // permission.
        if (!isUsernameLoggedIn(username) && !permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY)) {
            throw PermissionDeniedException.forPermission(EDIT_SECURITY, null);
        }
        Optional<UserProfile> byUsername = Optional.ofNullable(userProfileService.findByUsername(username));
        // ofNullable turns a missing profile into NotFoundException instead of a null response.
        Optional<UserAccount> userAccount = byUsername.flatMap(u -> Optional.of(new UserAccount(username, u, users.userExistsInRepository(username))));
        return userAccount.orElseThrow(() -> new NotFoundException(String.format("User [%s] not found", username)));
    }

    /**
     * Creates a new user
     *
     * @param userAccount the information for the user to be created
     * @return the created user
     */
    @PublicApiMember
    @Timed
    public UserAccount createUser(UserAccount userAccount) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);

        checkArgument(!isBlank(userAccount.getUsername()), "User name cannot be empty.");
        checkPasswordNotEmpty(userAccount.getPassword());
        checkEmail(userAccount.getEmail());

        logger.info(String.format("Creating user [%s]", userAccount.getUsername()));

        UserProfile userProfile = userAccount.toUserProfile();
        // The profile is validated before the repository user is created. If validation failed
        // after creation, a user would be left without a profile.
        userProfileService.validate(userProfile);
        userService.create(userAccount.getUsername(), userAccount.getPassword());
        userProfileService.save(userProfile);

        // The account is re-read so the response shows stored data. The stored password is not
        // echoed back.
        return getUser(userAccount.getUsername());
    }

    /**
     * Updates an existing user
     *
     * @param userAccount the account with updated information
     * @return the updated user
     */
    @PublicApiMember
    @Timed
    public UserAccount updateUser(UserAccount userAccount) {
        String username = userAccount.getUsername();
        // This is the same self-or-EDIT_SECURITY rule as getUser. Unlike createUser, the email is
        // not validated on this path.
        if (!isUsernameLoggedIn(username) && !permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY)) {
            throw PermissionDeniedException.forPermission(EDIT_SECURITY, null);
        }
        logger.info(String.format("Updating user [%s]", username));
        userProfileService.updateProfile(userAccount.toUserProfile());
        return userAccount;
    }

    /**
     * Updates existing users
     *
     * @param userAccounts Collection of accounts with updated information
     */
    @PublicApiMember
    @Timed
    public void updateUsers(Collection<UserAccount> userAccounts) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);

        userAccounts.forEach(user -> {
            checkEmail(user.getEmail());
            // Every account is validated before any profile is written, so one bad entry stops the
            // whole batch.
            checkArgument(isNotBlank(user.getUsername()), "Username is required");
        });

        logger.info(String.format("Updating %d users", userAccounts.size()));
        UserProfile[] userProfilesToUpdate = userAccounts.stream().map(UserAccount::toUserProfile).toArray(UserProfile[]::new);
        userProfileService.updateProfile(userProfilesToUpdate);
    }

    /**
     * Updates the password for the logged user or requires special global permission to reset a password
     * on any user.
     *
     * @param username the name of the user
     * @param newPassword the new password
     * @param currentPassword the old password to be replaced if currentusers password is being changed
     */
    @PublicApiMember
    @Timed
    public void updatePassword(String username, String currentPassword, String newPassword) {
        boolean canEditSecurity = permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY);
                // Computed once, because the flag also decides below whether the current password
                // must be supplied.
                if (!canEditSecurity && !isUsernameLoggedIn(username)) {
                        throw PermissionDeniedException.forPermission(EDIT_SECURITY, null);
                }

        if (users.userExistsInRepository(username)) {
            try {
                checkPasswordNotEmpty(newPassword);
                logger.info(String.format("Updating password of user [%s]", username));
                // Administrators reset the password without the old one. Users changing their own
                // password must give the current password.
                if (canEditSecurity) {
                    userService.modifyPassword(username, newPassword);
                } else {
                    userService.modifyPassword(username, newPassword, currentPassword);
                }
            } catch (IllegalArgumentException e) {
                throw new ProfileResource.InvalidPreviousPasswordException(e);
            }
        } else {
            // Only users stored in the repository have passwords here; external users are refused.
            throw new Checks.IncorrectArgumentException("Cannot update a password of an external user");
        }
    }

    /**
     * Deletes a user
     *
     * @param username the name of the user (from the path)
     */
    @PublicApiMember
    @Timed
    public void deleteUser(String username) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        // The admin and self-deletion checks come before the lookup, so they apply even to names
        // that do not exist.
        checkArgument(!XLReleasePermissions.isAdmin(username), "Admin user cannot be deleted.");
        checkArgument(!isUsernameLoggedIn(username), "Your own account cannot be deleted.");

        // Called only for its side effect: it throws NotFoundException when no profile exists.
        getUser(username);

        logger.info(String.format("Deleting user [%s]", username));

        // External users have only a profile, so the repository delete is skipped for them.
        if (users.userExistsInRepository(username)) {
            userService.delete(username);
        }

        userProfileService.deleteByUsername(username);
        // The session is ended last, after the profile is gone.
        sessionService.disconnect(username);
    }


    //-- private helpers

    private boolean isUsernameLoggedIn(String username) {
        // Comparison ignores case, so "Admin" and "admin" count as the same logged-in user.
        return username.equalsIgnoreCase(User.AUTHENTICATED_USER.getName());
    }

    private void checkPasswordNotEmpty(String password) {
        checkArgument(isNotBlank(password), "Password cannot be empty.");
    }

    private void checkEmail(String email) {
        // A null or blank email is allowed; only a non-blank email must parse.
        if (isNotBlank(email)) {
            checkArgument(isValidEmailAddress(email), "Email is malformed: %s", email);
        }
    }

    private boolean isValidEmailAddress(String email) {
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            // validate() applies stricter syntax checks than the constructor. Any AddressException
            // from either call means the address is malformed.
            emailAddr.validate();
            return true;
        } catch (AddressException ex) {
            return false;
        }
    }
}
