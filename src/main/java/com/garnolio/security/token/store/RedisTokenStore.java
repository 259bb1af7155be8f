/*
 * Keeps login tokens, per-user failed-attempt counters, per-user permission lists and one shared
 * key in Redis through a StringRedisTemplate. store writes the access token under "tx_token:" plus
 * the token id, replaces the user's permit list and binds the token to the current thread with
 * TokenUtils. refreshToken, deleteToken and findPermit take no token and read that thread-bound
 * one, so they only act when something has set it on the calling thread.
 */
package com.garnolio.security.token.store;

import com.garnolio.security.exception.AccountLockedException;
import com.garnolio.security.token.Token;
import com.garnolio.security.utils.TokenUtils;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisTokenStore extends BaseTokenStore {

    private StringRedisTemplate redisTemplate;

    public RedisTokenStore(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public String key() {
        // The key lives under "tx_key" with no expiry; a blank or missing value is replaced by a
        // new random UUID.
        String key = redisTemplate.opsForValue().get("tx_key");
        if (StringUtils.isBlank(key)) {
            key = UUID.randomUUID().toString();
            redisTemplate.opsForValue().set("tx_key", key);
        }
        return key;
    }

    @Override
    public void storeLocked(Object userId, int maxNum, long duration) throws AccountLockedException {
        maxNum = Integer.max(0, maxNum);
        duration = Long.max(1, duration);
        String key = "tx_lock:" + userId;
        // INCR creates a missing key at 1, so num is the count before this call: the first attempt
        // gives 0 and skips the lock check.
        int num = redisTemplate.opsForValue().increment(key).intValue() - 1;
        if (num > 0) {
            Long expire = redisTemplate.getExpire(key, TimeUnit.MILLISECONDS);
            // With maxNum 3, the fourth call sees num 3 and is refused; the decrement undoes its
            // increment so the count stays at 3, and the exception carries the unlock time as now
            // plus the remaining TTL.
            if (num >= maxNum && expire != null) {
                redisTemplate.opsForValue().decrement(key);
                throw new AccountLockedException(num, new Date(System.currentTimeMillis() + expire));
            }
        }
        // Each call that is not refused resets the TTL to the full duration, so the window
        // restarts from the latest attempt.
        redisTemplate.expire(key, duration, TimeUnit.MILLISECONDS);
    }

    @Override
    public void deleteLocked(Object userId) {
        redisTemplate.delete("tx_lock:" + userId);
    }

    @Override
    public String store(Token token, List<String> permit) {
        String accessToken = this.getAccessToken(token);
        String key = "tx_token:" + token.getTokenId();
        long timeout = token.getTimeout();
        // A timeout of 0 means the token key never expires; other values are milliseconds.
        if (timeout == 0) {
            redisTemplate.opsForValue().set(key, accessToken);
        } else {
            redisTemplate.opsForValue().set(key, accessToken, timeout, TimeUnit.MILLISECONDS);
        }
        // The permit list is stored per user, so a new token replaces the list every earlier token
        // of that user saw.
        storePermit(token.getUserId(), permit);
        TokenUtils.set(token);
        return accessToken;
    }

    @Override
    public boolean checkToken(Token token) {
        if (token == null) return false;
        return redisTemplate.hasKey("tx_token:" + token.getTokenId());
    }

    @Override
    public void refreshToken() {
        Token token = TokenUtils.get();
        if (token == null || token.getTimeout() == 0) return;
        redisTemplate.expire("tx_token:" + token.getTokenId(), token.getTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void deleteToken() {
        Token token = TokenUtils.get();
        if (token == null) return;
        redisTemplate.delete("tx_token:" + token.getTokenId());

        Object userId = token.getUserId();

        // Drop lock and permits only once the user has no tokens left
        Set<String> keys = redisTemplate.keys("tx_token:" + userId + ":*");
        if (CollectionUtils.isEmpty(keys)) {
            redisTemplate.delete("tx_lock:" + userId);
            redisTemplate.delete("tx_permit:" + userId);
        }
    }

    @Override
    public void storePermit(Object userId, List<String> permit) {
        // Deleting first makes this a replace rather than an append; a null or empty list leaves
        // the user with no permit key.
        redisTemplate.delete("tx_permit:" + userId);
        if (CollectionUtils.isNotEmpty(permit)) {
            redisTemplate.opsForList().rightPushAll("tx_permit:" + userId, permit);
        }
    }

    @Override
    public List<String> findPermit() {
        // Range 0 to -1 returns the whole list; with no token on the thread the key is built from
        // the string "null".
        return redisTemplate.opsForList().range("tx_permit:" + TokenUtils.getUserId(), 0, -1);
    }

    @Override
    public void delete(Object userId) {
        // Removes every key matching the user's token pattern together with the lock counter and
        // permit list.
        Set<String> keys = redisTemplate.keys("tx_token:" + userId + ":*");
        redisTemplate.delete(keys);
        redisTemplate.delete("tx_lock:" + userId);
        redisTemplate.delete("tx_permit:" + userId);
    }

}
