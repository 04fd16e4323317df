/*
 * Stand-in for the Alipay SDK's H5PayResultModel (com.alipay.sdk): the result PayTask hands back.
 */
package com.alipay.sdk.util;

public class H5PayResultModel {
    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
