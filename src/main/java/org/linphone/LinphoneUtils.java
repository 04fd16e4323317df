package org.linphone;

import android.util.Base64;

import com.torroto.citylife.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneProxyConfig;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LinphoneUtils {
    /**
     * The address as a user types it: without "sip:", and without the domain when it is the
     * default account's.
     */
    public static String getDisplayableUsernameFromAddress(String sipAddress) {
        String shown = sipAddress.startsWith("sip:") ? sipAddress.substring(4) : sipAddress;
        int at = shown.indexOf('@');
        LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
        if (at >= 0 && proxy != null && shown.substring(at + 1).equals(proxy.getDomain())) {
            shown = shown.substring(0, at);
        }
        return shown;
    }

    /**
     * The display name, or else the user name.
     */
    public static String getAddressDisplayName(LinphoneAddress address) {
        String name = address.getDisplayName();
        return name != null && !name.isEmpty() ? name : address.getUserName();
    }

    /**
     * AES-CBC with the key of the setting sip_message_key (16, 24 or 32 characters); Base64 of a
     * random IV followed by the cipher text.
     */
    public static String encryptMessage(String json) {
        try {
            byte[] key = LinphoneManager.getInstance().getContext().getString(R.string.sip_message_key).getBytes("UTF-8");
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(json.getBytes("UTF-8"));
            byte[] message = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(sealed, 0, message, iv.length, sealed.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
