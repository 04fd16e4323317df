/*
 * Unchecked error for a failed login: wrong username or password.
 */
package com.torroto.mobile.exception;

public class UserArgumentException extends IllegalArgumentException {
    public UserArgumentException() {
        super("用户名或密码错误!");
    }
}
