/*
 * Keeps the SIP phone book as a vCard 3.0 file and a cached list of contacts parsed from it. Each
 * access through contacts() compares the file's modification time with the one last read and
 * parses the file again when they differ, so changes made by other code are picked up. save
 * rewrites the whole file from the cached list plus the given contact and then notifies the static
 * listeners. The synchronized public methods serialize reads and writes of the cache within one
 * instance.
 */
package org.linphone;

import android.util.Log;

import org.linphone.core.LinphoneAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone book: the contacts of the vCard file that IWKeyApp.uploadVCards sends and
 * downloadVCards replaces, read again whenever the file changed.
 */
public class ContactsManager {
    /**
     * A copy-on-write list, so listeners can be added or removed while save iterates without
     * ConcurrentModificationException.
     */
    private static final List<ContactsUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Package-visible and assigned outside this class. getInstance returns null until then.
     */
    static ContactsManager instance;

    private final File file;
    private List<LinphoneContact> contacts = new ArrayList<>();
    /**
     * -1 never equals a lastModified value, so the first access always reads. A missing file
     * reports 0, and read then returns an empty list.
     */
    private long readStamp = -1;

    ContactsManager(File file) {
        this.file = file;
    }

    public static ContactsManager getInstance() {
        return instance;
    }

    public static void addContactsListener(ContactsUpdatedListener listener) {
        listeners.add(listener);
    }

    public static void removeContactsListener(ContactsUpdatedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The contact with a number or SIP address of the address's user; null when there is none.
     */
    public synchronized LinphoneContact findContactFromAddress(LinphoneAddress address) {
        for (LinphoneContact contact : contacts()) {
            for (LinphoneNumberOrAddress noa : contact.getNumbersOrAddresses()) {
                // Each entry is parsed again on every lookup. Entries that do not parse are
                // skipped, and only the user parts are compared, so the domain is ignored.
                LinphoneAddress known = LinphoneManager.getLc().interpretUrl(noa.getValue());
                if (known != null && known.getUserName().equals(address.getUserName())) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * Puts the contact in place of the one with its id, or adds it, writes the file and tells the
     * listeners.
     */
    synchronized void save(LinphoneContact contact) {
        // Works on a copy, so a failed write leaves the cached list unchanged.
        List<LinphoneContact> all = new ArrayList<>(contacts());
        // Walking backwards keeps the indices valid while removing, and it drops every entry with
        // the same id. The saved contact is then appended, so an edited contact moves to the end.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id.equals(contact.id)) {
                all.remove(i);
            }
        }
        all.add(contact);
        StringBuilder out = new StringBuilder();
        for (LinphoneContact c : all) {
            // Each card has UID, FN and N lines in the form Last;First;;; with CRLF line ends.
            // read() does not use FN and takes the names from N.
            out.append("BEGIN:VCARD\r\nVERSION:3.0\r\nUID:").append(c.id)
                    .append("\r\nFN:").append(escape(c.getFullName()))
                    .append("\r\nN:").append(escape(c.getLastName())).append(';').append(escape(c.getFirstName())).append(";;;\r\n");
            for (LinphoneNumberOrAddress noa : c.getNumbersOrAddresses()) {
                // SIP addresses are written as IMPP and phone numbers as TEL, without escaping.
                // read() uses the property name to restore the SIP flag.
                out.append(noa.isSIPAddress() ? "IMPP:" : "TEL:").append(noa.getValue()).append("\r\n");
            }
            out.append("END:VCARD\r\n");
        }
        // The whole file is replaced on each save. If the write fails, the method returns before
        // the cache or listeners are updated.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("ContactsManager", "phone book not written", e);
            return;
        }
        contacts = all;
        // Recording the new timestamp keeps the next contacts() call from parsing the file just
        // written.
        readStamp = file.lastModified();
        for (ContactsUpdatedListener listener : listeners) {
            listener.onContactsUpdated();
        }
    }

    private List<LinphoneContact> contacts() {
        if (file.lastModified() != readStamp) {
            readStamp = file.lastModified();
            contacts = read();
        }
        return contacts;
    }

    private List<LinphoneContact> read() {
        List<LinphoneContact> list = new ArrayList<>();
        LinphoneContact contact = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                int colon = line.indexOf(':');
                // Property parameters after ';' are dropped and the name is upper-cased, so
                // "tel;TYPE=cell:123" gives name TEL and value 123. A line without a colon gets
                // the name "" and its whole text as the value.
                String name = colon < 0 ? "" : line.substring(0, colon).split(";")[0].toUpperCase(Locale.ROOT);
                String value = line.substring(colon + 1);
                // Lines before a BEGIN are skipped, and a card without END is not added to the
                // list.
                if (name.equals("BEGIN")) {
                    contact = new LinphoneContact();
                } else if (contact == null) {
                    continue;
                } else if (name.equals("END")) {
                    list.add(contact);
                    contact = null;
                } else if (name.equals("UID")) {
                    contact.id = value;
                } else if (name.equals("N")) {
                    // N is Last;First;..., so "Smith;John;;;" gives first name John and last name
                    // Smith. fields always returns at least one entry, so get(0) cannot fail.
                    List<String> names = fields(value);
                    contact.setFirstNameAndLastName(names.size() > 1 ? names.get(1) : "", names.get(0));
                } else if (name.equals("IMPP") || name.equals("TEL")) {
                    contact.addOrUpdateNumberOrAddress(new LinphoneNumberOrAddress(value, name.equals("IMPP")));
                }
            }
        } catch (IOException e) {
            // No phone book yet.
        }
        return list;
    }

    private static String escape(String text) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again:
        // "a;b" becomes "a\;b", which fields turns back into "a;b".
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    /**
     * The ';'-separated fields of a vCard value, unescaped.
     */
    private static List<String> fields(String value) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash escapes the next character, and \n or \N becomes a newline. A backslash
            // at the very end is kept as a literal.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                field.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (c == ';') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so "" gives [""] and "a;" gives ["a", ""].
        fields.add(field.toString());
        return fields;
    }
}
