/*
 * Contract for screens that show short or long toasts and can reach the application object.
 */
package com.torroto.citylife;

public interface IWKey {

    void showLongToast(String message);

    void showShortToast(String message);

    IWKeyApp getWKeyApp();

}
