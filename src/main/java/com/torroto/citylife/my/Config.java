/*
 * Holds the server base URL and the endpoint names appended to it; replies echo these names in
 * "myType", which the activities switch on to route them.
 */
package com.torroto.citylife.my;

public class Config {

    /**
     * 服务器地址
     */
    public static final String SERVER_URL = "https://service.example/SuperKeySSOServiceManage/";


    /**
     * Each endpoint constant is used twice: appended to SERVER_URL to build the request URL, and
     * as a switch case label matched against the reply's "myType", so it must stay a compile-time
     * constant.
     */
    public static final String TYPE_GET_FAMILYS = "showFamilyList";//获取家庭管理列表

    public static final String TYPE_SAVE_FAMILY = "addFamily";//保存家庭信息

    public static final String TYPE_UNBUNDLING_FAMILY = "relieveFamilyBindHouse";

    public static final String TYPE_DEL_FAMILY = "delFamily";

}
