package com.torroto.citylife;

import com.torroto.mobile.WdkMobileApp;

/**
 * The application's other name: the door and elevator screens cast the application to WKeyApp.
 * MWKeyApp is the application and extends it.
 */
public abstract class WKeyApp extends WdkMobileApp implements IWKeyApp {
}
