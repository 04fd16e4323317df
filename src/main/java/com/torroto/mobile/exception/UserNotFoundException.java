/*
 * Unchecked error raised when the requested user does not exist.
 */
package com.torroto.mobile.exception;

public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException() {
        super("用户不存在!");
    }
}
