package org.linphone;

/**
 * The screens LinphoneActivity shows.
 */
public enum FragmentsAvailable {
    HISTORY_LIST,
    CONTACT_EDITOR,
    CAMERA,
    REALPLAY
}
