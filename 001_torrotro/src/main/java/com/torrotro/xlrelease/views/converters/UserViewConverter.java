/*
 * Builds user views pairing a username with a full name looked up through UserInfoResolver. The
 * lookup is skipped for null names and for names containing variable references, which then get a
 * null full name.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.UserView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserViewConverter {

    private UserInfoResolver userInfoResolver;

    @Autowired
    public void setUserInfoResolver(UserInfoResolver userInfoResolver) {
        this.userInfoResolver = userInfoResolver;
    }

    public UserView toUserView(String username) {
        String fullName = null;
        // A username such as a variable placeholder is not resolved, because it names no real
        // user. The view still carries the raw string.
        if (username != null && !VariableHelper.containsVariables(username)) {
            fullName = userInfoResolver.getFullNameOf(username);
        }
        return new UserView(username, fullName);
    }

    public List<UserView> toUserView(List<String> usernames) {
        return usernames.stream()
                .map(this::toUserView)
                .collect(Collectors.toList());
    }

    /**
     * Only the user's name is used; other User fields do not reach the view.
     */
    public UserView toFullView(User user) {
        return toUserView(user.getName());
    }

}
