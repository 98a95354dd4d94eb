// Replacement for the platform's user service (the platform library is not available): the
// internal users in the repository database, their passwords stored as BCrypt hashes. User names
// match without regard to case. The admin user is made at the first start with the password that
// the setup wizard asked for.
package com.torrotro.deployit.security;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

public class UserService implements UserDetailsService {
    public static final String ADMIN_USERNAME = "admin";

    private final JdbcTemplate jdbc;
    private final PasswordEncoder passwordEncoder;

    public UserService(DataSource dataSource, PasswordEncoder passwordEncoder, ServerConfiguration serverConfiguration) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.passwordEncoder = passwordEncoder;
        if (find(ADMIN_USERNAME).isEmpty()) {
            create(ADMIN_USERNAME, serverConfiguration.getAdminPassword());
        }
    }

    public void create(String username, String password) {
        if (!find(username).isEmpty()) {
            throw new UserAlreadyExistsException(username);
        }
        jdbc.update("INSERT INTO SEC_USERS (USERNAME, PASSWORD) VALUES (?, ?)", username, passwordEncoder.encode(password));
    }

    public void delete(String username) {
        jdbc.update("DELETE FROM SEC_USERS WHERE LOWER(USERNAME) = ?", username.toLowerCase());
    }

    public void modifyPassword(String username, String newPassword) {
        if (jdbc.update("UPDATE SEC_USERS SET PASSWORD = ? WHERE LOWER(USERNAME) = ?", passwordEncoder.encode(newPassword), username.toLowerCase()) == 0) {
            throw new NotFoundException("User '%s' not found", username);
        }
    }

    /**
     * Throws IllegalArgumentException when the old password is not the user's.
     */
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        if (oldPassword == null || !passwordEncoder.matches(oldPassword, loadUserByUsername(username).getPassword())) {
            throw new IllegalArgumentException("The previous password is not correct.");
        }
        modifyPassword(username, newPassword);
    }

    public List<String> listUsernames() {
        return jdbc.queryForList("SELECT USERNAME FROM SEC_USERS ORDER BY USERNAME", String.class);
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        List<UserDetails> users = find(username);
        if (users.isEmpty()) {
            throw new UsernameNotFoundException("User '" + username + "' not found");
        }
        return users.get(0);
    }

    private List<UserDetails> find(String username) {
        return jdbc.query("SELECT USERNAME, PASSWORD FROM SEC_USERS WHERE LOWER(USERNAME) = ?",
                (rs, i) -> new User(rs.getString(1), rs.getString(2), Collections.emptyList()), username.toLowerCase());
    }
}
