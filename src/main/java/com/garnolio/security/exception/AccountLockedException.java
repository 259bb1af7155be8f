/*
 * Checked exception carrying a failure count and a lock expiry; the constructor also writes both
 * into the message text.
 */
package com.garnolio.security.exception;

import java.util.Date;

public class AccountLockedException extends Exception {

    /**
     * Count reported in the message as the number of failed attempts.
     */
    private final int num;
    private final Date lockedUntil;

    public AccountLockedException(int num, Date lockedUntil) {
        super("Account locked after " + num + " failed attempts until " + lockedUntil);
        this.num = num;
        this.lockedUntil = lockedUntil;
    }

    public int getNum() {
        return num;
    }

    public Date getLockedUntil() {
        return lockedUntil;
    }

}
