/*
 * Manages user accounts as JSON under /users: listing, creating, updating and deleting them. Every
 * write needs the platform EDIT_SECURITY permission. An account spans two stores: credentials held
 * through UserService, with usernames also listed by Users, and profiles held by
 * UserProfileService, which keep the email, full name and login-allowed flag. A listing starts
 * from the profiles, keyed by the name taken from each profile id, and marks an account as
 * internal when the repository also knows that name. Creation writes the credential before the
 * profile, and deletion removes both and then ends the user's sessions.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Function;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.views.UserView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Maps.uniqueIndex;
import static com.torrotro.xlrelease.security.XLReleasePermissions.isAdmin;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

@Path("/users")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
public class UserAccountResource {

    private UserService userService;
    private Users users;
    private UserProfileService userProfileService;
    private PermissionChecker permissionChecker;
    private SessionService sessionService;

    @Autowired
    public UserAccountResource(UserService userService, Users users, UserProfileService userProfileService, PermissionChecker permissionChecker, SessionService sessionService) {
        this.userService = userService;
        this.users = users;
        this.userProfileService = userProfileService;
        this.permissionChecker = permissionChecker;
        this.sessionService = sessionService;
    }


    @GET
    public List<UserAccount> find() {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        return getUserAccounts();
    }

    @GET
    @Timed
    @Path("names")
    public List<UserView> getUsernames() {
        // Unlike find, this list has no permission check and exposes only the username and full
        // name of each account.
        return getUserAccounts().stream().map(user -> new UserView(user.getUsername(), user.getFullName())).collect(toList());
    }

    private List<UserAccount> getUserAccounts() {
        // Guava's uniqueIndex throws IllegalArgumentException if two profiles map to the same
        // name, so duplicate names after the prefix is stripped fail the whole listing.
        Map<String, UserProfile> profiles = uniqueIndex(userProfileService.findAll(), BY_NAME);
        List<String> internalNames = users.getRepositoryUsernames();
        // Names are ordered by the default-locale Collator rather than by code point, so "alice"
        // sorts before "Bob" instead of after it.
        SortedSet<String> allNames = new TreeSet<>(Collator.getInstance());
        // Only names that have a profile are listed, so a repository user without a profile is
        // left out.
        allNames.addAll(profiles.keySet());

        List<UserAccount> accounts = new ArrayList<UserAccount>(allNames.size());
        for (String name : allNames) {
            accounts.add(new UserAccount(name, profiles.get(name), isInternalUser(internalNames, name)));
        }
        return accounts;
    }

    // The check is a linear scan that ignores case, so a profile named "Admin" counts as internal
    // when the repository holds "admin".
    private boolean isInternalUser(List<String> internalNames, String name) {
        for (String internalName : internalNames) {
            if (name.equalsIgnoreCase(internalName)) {
                return true;
            }
        }
        return false;
    }

    @POST
    public void create(UserAccount account) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        // Guava's checkArgument throws IllegalArgumentException for a blank username or password
        // before anything is stored.
        checkArgument(! Strings.isBlank(account.getUsername()), "User name is required when creating a user.");
        checkArgument(! Strings.isBlank(account.getPassword()), "Password is required when creating a user.");

        // A duplicate username comes back as false from insertUser and is rethrown here, so the
        // profile below is saved only after a new credential has been created.
        boolean created = insertUser(account);

        if (!created) {
            throw new UserAlreadyExistsException(account.getUsername());
        }

        userProfileService.save(account.toUserProfile());
    }

    @PUT
    @Timed
    @Path("{username}")
    public Response update(@PathParam("username") String username, UserAccount account) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        // A name with no profile gets a 404 before any field is changed.
        UserProfile profile = userProfileService.findByUsername(username);
        if (profile == null) {
            return Response.status(NOT_FOUND).build();
        }
        // Email, full name and login flag are all replaced with the request's values as given.
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setLoginAllowed(account.isLoginAllowed());
        userProfileService.updateProfile(profile);
        // The password changes only when one was sent and the user exists in the repository; for a
        // user known only by a profile, a supplied password is ignored and the call still returns
        // 200.
        if (account.hasPassword() && users.userExistsInRepository(username)) {
            userService.modifyPassword(username, account.getPassword());
        }
        return Response.ok().build();
    }

    @DELETE
    @Timed
    @Path("{username}")
    public void delete(@PathParam("username") String username) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        // The admin check runs before anything is deleted.
        checkArgument(! isAdmin(username), "Admin user cannot be deleted.");
        // The steps run in order: credential, then profile, then the user's sessions are
        // disconnected so they cannot go on using an existing session.
        userService.delete(username);
        userProfileService.deleteByUsername(username);
        sessionService.disconnect(username);
    }

    // Turns the service's duplicate-user exception into false so that create can raise its own
    // exception naming the requested user; any other exception passes through unchanged.
    private boolean insertUser(UserAccount account) {
        try {
            userService.create(account.getUsername(), account.getPassword());
            return true;
        } catch (UserAlreadyExistsException e) {
            return false;
        }
    }

    // Maps a profile to its username by removing "ROOT/" from its id; for example, ROOT + "/jdoe"
    // becomes "jdoe". Because replace removes every occurrence, a prefix appearing elsewhere in
    // the id is removed too.
    private static final Function<UserProfile, String> BY_NAME = new Function<UserProfile, String>() {

        @Override
        public String apply(UserProfile profile) {
            return extractName(profile.getId());
        }

        private String extractName(String id) {
            return id.replace(UserProfileService.ROOT + "/", "");
        }
    };
}
