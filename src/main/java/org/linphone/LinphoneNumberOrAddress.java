package org.linphone;

import java.io.Serializable;

/**
 * A phone number or SIP address of a contact. oldValue names the entry an edit replaces.
 */
public class LinphoneNumberOrAddress implements Serializable {
    private String value;
    private String oldValue;
    private final boolean isSip;

    public LinphoneNumberOrAddress(String value, boolean isSip) {
        this.value = value;
        this.isSip = isSip;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public boolean isSIPAddress() {
        return isSip;
    }
}
