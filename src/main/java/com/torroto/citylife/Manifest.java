/*
 * Holds the app's custom permission names as string constants, each under the app's own package
 * prefix.
 */
package com.torroto.citylife;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torroto.citylife.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.torroto.citylife.permission.JPUSH_MESSAGE";
        public static final String MESSAGE = "com.torroto.citylife.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.torroto.citylife.permission.MIPUSH_RECEIVE";
    }
}
