package org.linphone;

/**
 * Told when the phone book changed.
 */
public interface ContactsUpdatedListener {
    void onContactsUpdated();
}
