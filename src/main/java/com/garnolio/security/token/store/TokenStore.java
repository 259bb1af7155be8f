/*
 * Declares what a token backend must offer: a failed-attempt lock, storing, parsing, refreshing
 * and deleting access tokens, and per-user permission lists. In RedisTokenStore the methods
 * without a token argument work on the token bound to the current thread.
 */
package com.garnolio.security.token.store;

import com.garnolio.security.exception.AccountLockedException;
import com.garnolio.security.token.Token;

import java.util.List;

public interface TokenStore {

    void storeLocked(Object userId, int maxNum, long duration) throws AccountLockedException;

    void deleteLocked(Object userId);

    String store(Token token, List<String> permit);

    Token parseToken(String accessToken);

    void refreshToken();

    void deleteToken();

    void storePermit(Object userId, List<String> permit);

    List<String> findPermit();

    void delete(Object userId);

}
