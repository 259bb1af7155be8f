/*
 * Signs tokens as HMAC JWTs keyed by a subclass-supplied string and turns them back into Token
 * objects. Storage checks are left to subclasses. parseToken verifies the signature, rebuilds the
 * Token and calls checkToken, and only a token that passes becomes current through TokenUtils.
 */
package com.garnolio.security.token.store;

import com.garnolio.security.token.Token;
import com.garnolio.security.utils.TokenUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.crypto.SecretKey;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

public abstract class BaseTokenStore implements TokenStore {

    /**
     * The UTF-8 bytes of this string become the HMAC key, and Keys.hmacShaKeyFor rejects keys
     * shorter than 256 bits.
     */
    public abstract String key();

    public abstract boolean checkToken(Token token);

    protected String getAccessToken(Token token) {
        return Jwts.builder()
                .id(token.getTokenId())
                .claim("userId", token.getUserId())
                .claim("timeout", token.getTimeout())
                .claim("claims", token.getClaims())
                .signWith(secret())
                .compact();
    }

    @Override
    public Token parseToken(String accessToken) {
        try {
            Claims claims = Jwts.parser().verifyWith(secret()).build().parseSignedClaims(accessToken).getPayload();
            Token token = new Token(claims.getId(), claims.get("userId"),
                    claims.get("timeout", Long.class), claims.get("claims", Map.class));
            // A valid signature is not enough: if checkToken returns false, the result is null and
            // the current token stays as it was.
            if (!checkToken(token)) return null;
            TokenUtils.set(token);
            return token;
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

    private SecretKey secret() {
        return Keys.hmacShaKeyFor(key().getBytes(StandardCharsets.UTF_8));
    }

}
