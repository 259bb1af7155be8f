/*
 * Runnable demo against a Redis server on localhost:6379. It steps RedisTokenStore through the
 * lock counter, token issue, parse, refresh and logout, then prints a salted SHA-512.
 */
package com.garnolio.security;

import com.garnolio.security.exception.AccountLockedException;
import com.garnolio.security.token.Token;
import com.garnolio.security.token.store.RedisTokenStore;
import com.garnolio.security.utils.Digest;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

public class Example {

    public static void main(String[] args) {
        LettuceConnectionFactory factory = new LettuceConnectionFactory("localhost", 6379);
        factory.afterPropertiesSet();
        RedisTokenStore store = new RedisTokenStore(new StringRedisTemplate(factory));
        try {
            for (int i = 0; i < 3; i++) {
                // With a limit of 2, the third call throws, so the catch prints the lock message.
                store.storeLocked("alice", 2, 60000);
            }
        } catch (AccountLockedException e) {
            System.out.println(e.getMessage());
        }
        store.deleteLocked("alice");
        Token issued = new Token("alice", 1800000, Map.of("name", "Alice", "role", "admin"));
        String accessToken = store.store(issued, List.of("user:read", "user:write"));
        System.out.println("access token: " + accessToken);
        // Parsing makes this token current, and the no-argument findPermit, refreshToken and
        // deleteToken then act on it.
        Token token = store.parseToken(accessToken);
        System.out.println(token.getUserId() + " " + token.getClaims() + " " + store.findPermit());
        store.refreshToken();
        store.deleteToken();
        // Prints null, because deleteToken removed the token from Redis.
        System.out.println("after logout: " + store.parseToken(accessToken));
        System.out.println("sha512: " + Digest.sha512("password", "salt"));
        factory.destroy();
    }

}
