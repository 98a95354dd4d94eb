// Stand-in for an OpenID Connect identity provider, for runs and tests on this machine only (not a
// replacement of any library class). It listens on loopback and logs every authorization request in
// as one configured user: discovery document, authorization endpoint (redirects back with a code),
// token endpoint (access token and an RS256-signed ID token with the user's claims), JWKS endpoint
// and end-session endpoint.
package com.torrotro.standin.oidc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class IdentityProviderStandIn {
    /** One key per instance, always published under this key ID. */
    public static final String KEY_ID = "standin-key";
    private static final ObjectMapper json = new ObjectMapper();

    private final HttpServer server;
    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, Object> userClaims;
    private final KeyPair keyPair;
    /** Authorization code to the redirect URI it was issued for; each code is used once. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    /** Port 0 takes a free port. The user claims go into every ID token, beside iss, aud, iat and exp. */
    public IdentityProviderStandIn(int port, String clientId, String clientSecret, Map<String, Object> userClaims) throws IOException, GeneralSecurityException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userClaims = userClaims;
        // A new key pair is made for each instance, so ID tokens from an earlier run fail
        // verification against a later run's JWKS, unlike a provider whose keys outlast a restart.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, discovery()));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/jwks", ex -> send(ex, 200, jwks()));
        server.createContext("/logout", this::logout);
    }

    public IdentityProviderStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getIssuer() {
        return issuer;
    }

    private Map<String, Object> discovery() {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("issuer", issuer);
        doc.put("authorization_endpoint", issuer + "/authorize");
        doc.put("token_endpoint", issuer + "/token");
        doc.put("jwks_uri", issuer + "/jwks");
        doc.put("end_session_endpoint", issuer + "/logout");
        doc.put("response_types_supported", Collections.singletonList("code"));
        doc.put("subject_types_supported", Collections.singletonList("public"));
        doc.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256"));
        return doc;
    }

    /**
     * A real OpenID Connect provider first authenticates the user and accepts only redirect URIs
     * registered for the client; here any redirect URI of the right client gets a code at once,
     * always for the one configured user.
     */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String redirectUri = params.get("redirect_uri");
        if (!clientId.equals(params.get("client_id")) || redirectUri == null) {
            send(ex, 400, error("invalid_request"));
            return;
        }
        String location;
        if (!"code".equals(params.get("response_type"))) {
            location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=unsupported_response_type";
        } else {
            // Unlike a real provider, codes never expire until redeemed, and no nonce or PKCE
            // code_challenge is recorded, so the ID token never carries a nonce claim and /token
            // checks no code_verifier.
            String code = UUID.randomUUID().toString();
            codes.put(code, redirectUri);
            location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        }
        if (params.containsKey("state")) {
            location += "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            id = URLDecoder.decode(pair[0], "UTF-8");
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : null;
        }
        if (!clientId.equals(id) || !clientSecret.equals(secret)) {
            send(ex, 401, error("invalid_client"));
            return;
        }
        String redirectUri = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || redirectUri == null || !redirectUri.equals(form.get("redirect_uri"))) {
            send(ex, 400, error("invalid_grant"));
            return;
        }
        // The response lacks the Cache-Control no-store header that OAuth requires on token
        // responses.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", UUID.randomUUID().toString());
        response.put("token_type", "Bearer");
        response.put("expires_in", 300);
        response.put("id_token", idToken());
        send(ex, 200, response);
    }

    private String idToken() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>(userClaims);
        claims.put("iss", issuer);
        claims.put("aud", clientId);
        claims.put("iat", now);
        claims.put("exp", now + 300);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        header.put("kid", KEY_ID);
        String content = base64(json.writeValueAsBytes(header)) + "." + base64(json.writeValueAsBytes(claims));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + base64(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> jwks() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kty", "RSA");
        jwk.put("use", "sig");
        jwk.put("alg", "RS256");
        jwk.put("kid", KEY_ID);
        jwk.put("n", base64(unsigned(key.getModulus())));
        jwk.put("e", base64(unsigned(key.getPublicExponent())));
        return Collections.singletonMap("keys", Collections.singletonList(jwk));
    }

    /** Ends the session named by an ID token that this provider signed; any other hint is refused. */
    private void logout(HttpExchange ex) throws IOException {
        // Unlike an OpenID Connect end-session endpoint, no session is kept or ended and
        // post_logout_redirect_uri is ignored: a hint signed with this instance's key, expired or
        // not, only gets a JSON 200 instead of a redirect.
        String hint = parse(ex.getRequestURI().getRawQuery()).get("id_token_hint");
        String[] parts = hint == null ? new String[0] : hint.split("\\.");
        boolean valid = false;
        if (parts.length == 3) {
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(keyPair.getPublic());
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                valid = signature.verify(Base64.getUrlDecoder().decode(parts[2]));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                valid = false;
            }
        }
        send(ex, valid ? 200 : 400, Collections.singletonMap(valid ? "logged_out" : "error", valid ? "true" : "invalid id_token_hint"));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, Object> error(String code) {
        return Collections.singletonMap("error", code);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the stand-in by hand: {@code <port> <clientId> <clientSecret> <userName> [role,...]}.
     * The user comes in the "sub" and "preferred_username" claims, the roles in "groups".
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: IdentityProviderStandIn <port> <clientId> <clientSecret> <userName> [role,...]");
            System.exit(1);
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", args[3]);
        claims.put("preferred_username", args[3]);
        claims.put("groups", args.length > 4 ? Arrays.asList(args[4].split(",")) : Collections.emptyList());
        IdentityProviderStandIn provider = new IdentityProviderStandIn(Integer.parseInt(args[0]), args[1], args[2], claims).start();
        System.out.println("OpenID Connect stand-in listening at " + provider.getIssuer());
    }
}
