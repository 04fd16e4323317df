package org.linphone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A contact of the phone book: names and numbers or SIP addresses.
 */
public class LinphoneContact implements Serializable {
    /**
     * Names the contact in the phone book (the vCard's UID), so an edited copy replaces it.
     */
    String id = UUID.randomUUID().toString();
    private String firstName = "";
    private String lastName = "";
    private final List<LinphoneNumberOrAddress> numbersOrAddresses = new ArrayList<>();

    public static LinphoneContact createContact() {
        return new LinphoneContact();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Family name first, as Chinese names are written.
     */
    public String getFullName() {
        return lastName + firstName;
    }

    public void setFirstNameAndLastName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public List<LinphoneNumberOrAddress> getNumbersOrAddresses() {
        return numbersOrAddresses;
    }

    /**
     * Replaces the entry whose value is noa's old value, or else adds noa; an entry with no value
     * changes nothing.
     */
    public void addOrUpdateNumberOrAddress(LinphoneNumberOrAddress noa) {
        if (noa.getValue() == null || noa.getValue().trim().isEmpty()) {
            return;
        }
        LinphoneNumberOrAddress entry = new LinphoneNumberOrAddress(noa.getValue(), noa.isSIPAddress());
        for (int i = 0; i < numbersOrAddresses.size(); i++) {
            if (numbersOrAddresses.get(i).getValue().equals(noa.getOldValue())) {
                numbersOrAddresses.set(i, entry);
                return;
            }
        }
        numbersOrAddresses.add(entry);
    }

    /**
     * Writes the contact into the phone book.
     */
    public void save() {
        ContactsManager.getInstance().save(this);
    }
}
