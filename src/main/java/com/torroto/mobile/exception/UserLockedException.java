/*
 * Unchecked error raised when a user account is locked.
 */
package com.torroto.mobile.exception;

public class UserLockedException extends RuntimeException {
    public UserLockedException() {
        super("用户已锁定!");
    }
}
