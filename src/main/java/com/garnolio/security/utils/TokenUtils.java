/*
 * Holds the current request's Token in a thread-local and offers shortcuts to its user id and
 * claims, both returning null when no token is set.
 */
package com.garnolio.security.utils;

import com.garnolio.security.token.Token;

import java.util.Map;

public class TokenUtils {

    /**
     * Inheritable, so threads created after set copy the parent thread's token.
     */
    private final static InheritableThreadLocal<Token> LOCAL = new InheritableThreadLocal<>();

    public static void set(Token token) {
        LOCAL.set(token);
    }

    public static Token get() {
        return LOCAL.get();
    }

    public static Object getUserId() {
        if (get() == null) return null;
        return get().getUserId();
    }

    public static Map<String, Object> getClaims() {
        if (get() == null) return null;
        return get().getClaims();
    }

    public static void remove() {
        LOCAL.remove();
    }

}
