/*
 * Fetches an OIDC provider's JSON Web Key Set over HTTP and keeps its usable RSA signing keys in a
 * map keyed by key ID. The constructor loads the keys once, and refreshKeys can be called again
 * later, as OpenIdConnectFilter does when a token names an unknown key. Each refresh downloads the
 * set and turns each qualifying entry's base64url exponent and modulus into a PublicKey. The new
 * map replaces the old one only after the whole set has been parsed, so a failed refresh leaves
 * the previous keys in place.
 */
package com.torrotro.platform.sso.crypto;

import com.torrotro.xlplatform.utils.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRetriever {

    private Logger logger = LoggerFactory.getLogger(KeyRetriever.class);
    private String jwks_uri;
    /**
     * Insertion-ordered, so logged key IDs follow the server's order; refreshKeys replaces the map
     * as a whole rather than editing it.
     */
    private Map<String, PublicKey> keysById = new LinkedHashMap<>();


    public KeyRetriever(String jwks_uri) {
        this.jwks_uri = jwks_uri;
        // Fetches over the network during construction; a failure is logged, not thrown, and the
        // map stays empty.
        refreshKeys();
    }

    public PublicKey getKeyById(String keyId) {
        // Returns null for an unknown ID; the caller decides whether to refresh.
        return keysById.get(keyId);
    }

    public void refreshKeys() {
        try {
            logger.info("Refreshing OIDC keys from {}...", jwks_uri);
            Map<String, PublicKey> result = new LinkedHashMap<>();
            String keySetJson = call(jwks_uri);
            JSONArray keys = new JSONObject(keySetJson).getJSONArray("keys");
            for (int i = 0; i < keys.length(); i++) {
                JSONObject key = keys.getJSONObject(i);
                String use = key.optString("use", null);
                String alg = key.optString("alg", null);
                // An absent use or alg is accepted; an entry with use=enc or alg=RS384, for
                // example, is skipped and logged at debug level.
                if ((use == null || use.equals("sig")) && ((alg == null || alg.equals("RS256")))) {
                    // A missing kid, e or n throws, which aborts the whole refresh through the
                    // catch below and keeps the old map.
                    result.put(key.getString("kid"), computeKey(key.getString("e"), key.getString("n")));
                } else {
                    logger.debug("Retrieved key with id {} should have use/alg sig/RS256 but was {}/{}", key.optString("kid", null), use, alg);
                }
            }
            keysById = result;
            logCurrentKeys();
            if (keysById.size() == 0) {
                logger.warn(keys.length() == 0 ? "Server returned zero keys - OIDC login effectively disabled" : "Server returned " + keys.length() + " keys but none were usable");
            }
        } catch (Exception e) {
            logger.warn("Could not properly retrieve keys from " + jwks_uri, e);
        }
    }

    private void logCurrentKeys() {
        logger.info("Currently known OIDC key IDs:\n * " + Strings.mkString(new ArrayList<String>(keysById.keySet()), "\n * ") + (keysById.size() == 0 ? "(none)" : ""));
    }

    private PublicKey computeKey(String e, String n) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Signum 1 reads the big-endian bytes as unsigned, so a single 0xFF byte gives 255 rather
        // than -1.
        BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(e));
        BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(n));
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(keySpec);
    }

    private String call(String uri) throws IOException {
        // Builds a new client for each call and closes it on exit; the body is read whatever the
        // HTTP status, so a non-JSON error page fails later in the parse in refreshKeys.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(uri);
            HttpResponse httpResponse = client.execute(request);
            return IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
        }
    }
}
