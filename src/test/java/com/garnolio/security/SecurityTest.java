/*
 * Integration tests for RedisTokenStore, TokenUtils and Digest, run against a live Redis on
 * localhost:6379 through one shared template and one shared store. Each test uses a fresh random
 * user id, so its tx_ keys don't clash with other tests or earlier runs. Several tests read those
 * keys directly to check expiries and deletions.
 */
package com.garnolio.security;

import com.garnolio.security.exception.AccountLockedException;
import com.garnolio.security.token.Token;
import com.garnolio.security.token.store.RedisTokenStore;
import com.garnolio.security.utils.Digest;
import com.garnolio.security.utils.TokenUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;

class SecurityTest {

    private static final StringRedisTemplate REDIS = connect();
    private static final RedisTokenStore STORE = new RedisTokenStore(REDIS);

    private static StringRedisTemplate connect() {
        LettuceConnectionFactory factory = new LettuceConnectionFactory("localhost", 6379);
        factory.afterPropertiesSet();
        return new StringRedisTemplate(factory);
    }

    private static String user() {
        return UUID.randomUUID().toString();
    }

    @Test
    void issueAndValidate() {
        Token token = new Token(user(), 60000, Map.of("role", "admin"));
        String accessToken = STORE.store(token, null);
        // A second store instance on the same Redis parses the token, showing that validation
        // doesn't depend on the instance that issued it.
        Token parsed = new RedisTokenStore(REDIS).parseToken(accessToken);
        assertEquals(token.getTokenId(), parsed.getTokenId());
        assertEquals(token.getUserId(), parsed.getUserId());
        assertEquals(60000, parsed.getTimeout());
        assertEquals(token.getClaims(), parsed.getClaims());
        // Changes the first signature character: 'A' becomes 'B' and any other character becomes
        // 'A', so the character always differs.
        int i = accessToken.lastIndexOf('.') + 1;
        char altered = accessToken.charAt(i) == 'A' ? 'B' : 'A';
        assertNull(STORE.parseToken(accessToken.substring(0, i) + altered + accessToken.substring(i + 1)));
        // Blank input returns null rather than throwing.
        assertNull(STORE.parseToken(" "));
    }

    @Test
    void refreshSlidesExpiry() {
        Token token = new Token(user(), 60000, null);
        STORE.store(token, null);
        String key = "tx_token:" + token.getTokenId();
        // Cuts the TTL to one second, so only refreshToken can push it back above 50000 ms; the
        // 60000 ms timeout leaves some margin.
        REDIS.expire(key, 1, TimeUnit.SECONDS);
        STORE.refreshToken();
        assertTrue(REDIS.getExpire(key, TimeUnit.MILLISECONDS) > 50000);
        // A timeout of 0 stores the key with no expiry, and after a refresh getExpire still
        // returns -1.
        Token lasting = new Token(user(), 0, null);
        STORE.store(lasting, null);
        STORE.refreshToken();
        assertEquals(-1, REDIS.getExpire("tx_token:" + lasting.getTokenId()));
        STORE.deleteToken();
    }

    @Test
    void logoutDropsPermitsWithLastToken() {
        String user = user();
        String first = STORE.store(new Token(user, 60000, null), List.of("read"));
        String second = STORE.store(new Token(user, 60000, null), List.of("read"));
        // Parsing makes first current, so deleteToken removes only first; the permit list stays
        // while second still exists.
        STORE.parseToken(first);
        STORE.deleteToken();
        assertNull(STORE.parseToken(first));
        assertEquals(List.of("read"), REDIS.opsForList().range("tx_permit:" + user, 0, -1));
        STORE.parseToken(second);
        STORE.deleteToken();
        // Deleting the user's last token also removes the permit list.
        assertFalse(REDIS.hasKey("tx_permit:" + user));
    }

    @Test
    void lockAfterMaxFailures() throws AccountLockedException {
        String user = user();
        // Twenty parallel failures with a limit of 20 must all pass, which tests the counter under
        // concurrent calls; the 21st call throws with num 20.
        IntStream.range(0, 20).parallel().forEach(i -> assertDoesNotThrow(() -> STORE.storeLocked(user, 20, 60000)));
        AccountLockedException e = assertThrows(AccountLockedException.class, () -> STORE.storeLocked(user, 20, 60000));
        assertEquals(20, e.getNum());
        assertTrue(e.getLockedUntil().after(new Date()));
        STORE.deleteLocked(user);
        // After deleteLocked the count starts over, so even a limit of 2 doesn't throw here.
        STORE.storeLocked(user, 2, 60000);
    }

    @Test
    void permitsReplacedAndReadForCurrentUser() {
        String user = user();
        STORE.store(new Token(user, 60000, null), List.of("read", "write"));
        // storePermit replaces the list rather than adding to it, and an empty list reads back as
        // empty, not null.
        STORE.storePermit(user, List.of("admin"));
        assertEquals(List.of("admin"), STORE.findPermit());
        STORE.storePermit(user, List.of());
        assertEquals(List.of(), STORE.findPermit());
    }

    @Test
    void deleteUserDropsTokensLockAndPermits() throws AccountLockedException {
        String user = user();
        String accessToken = STORE.store(new Token(user, 60000, null), List.of("read"));
        // This token has no expiry, so delete has to remove it explicitly for the key check below
        // to pass.
        STORE.store(new Token(user, 0, null), List.of("read"));
        STORE.storeLocked(user, 2, 60000);
        STORE.delete(user);
        assertNull(STORE.parseToken(accessToken));
        // The pattern matches token keys through the user-id prefix of their ids, and any other
        // tx_ key that contains the user id.
        assertEquals(Set.of(), REDIS.keys("tx_*" + user + "*"));
    }

    @Test
    void digests() {
        // Known lowercase hex MD5 and SHA-512 digests of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.md5("abc"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", Digest.sha512("abc"));
        // A salt changes the digest, and the same salt gives the same digest every time.
        assertNotEquals(Digest.sha512("abc"), Digest.sha512("abc", "salt"));
        assertEquals(Digest.sha512("abc", "salt"), Digest.sha512("abc", "salt"));
    }

    @Test
    void currentTokenInheritedByNewThread() throws InterruptedException {
        Token token = new Token(user(), 0, null);
        TokenUtils.set(token);
        AtomicReference<Token> seen = new AtomicReference<>();
        // A thread started after set sees the same Token instance.
        Thread thread = new Thread(() -> seen.set(TokenUtils.get()));
        thread.start();
        thread.join();
        assertSame(token, seen.get());
        // After remove there is no current token, so getUserId returns null.
        TokenUtils.remove();
        assertNull(TokenUtils.getUserId());
    }

}
