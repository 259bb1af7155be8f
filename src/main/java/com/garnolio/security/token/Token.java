/*
 * Holds a token id, a user id, a timeout and a claim map; BaseTokenStore signs these into a JWT
 * and rebuilds them from one.
 */
package com.garnolio.security.token;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Token {

    private final String tokenId;
    private final Object userId;
    private final long timeout;
    private final Map<String, Object> claims;

    public Token(Object userId, long timeout, Map<String, Object> claims) {
        // The id is userId + ":" + a random UUID, for example alice:<uuid>, so every generated id
        // begins with the user id.
        this(userId + ":" + UUID.randomUUID(), userId, timeout, claims);
    }

    public Token(String tokenId, Object userId, long timeout, Map<String, Object> claims) {
        this.tokenId = tokenId;
        this.userId = userId;
        this.timeout = timeout;
        // Null claims become an empty HashMap; any other map is stored as passed.
        this.claims = claims == null ? new HashMap<>() : claims;
    }

    public String getTokenId() {
        return tokenId;
    }

    public Object getUserId() {
        return userId;
    }

    public long getTimeout() {
        return timeout;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

}
