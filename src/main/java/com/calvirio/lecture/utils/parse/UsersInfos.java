/*
 * Keeps per-user credential entries in parallel lists, where one index means the same user in
 * every list that addUser fills. The ID and both passwords are stored as Base64 text from
 * password-based encryption with a fixed passphrase, and the getters decrypt them on read; the
 * auth provider and email stay plain. Each getter takes an index, with -1 meaning the newest
 * entry. Encryption and decryption failures are reported to BugSense and turn into empty strings.
 */
package com.calvirio.lecture.utils.parse;

import android.util.Base64;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class UsersInfos {

    private final static transient String UTF8 = "utf-8";
    private static final transient char[] SEKRIT = "PASSPHRASE_PLACEHOLDER".toCharArray();
    /**
     * addUser appends to five of these lists in one call, which keeps index i aligned across them.
     */
    private final List<String> adobeIds = new ArrayList<String>();
    private final List<String> adobePasswords = new ArrayList<String>();
    private final List<String> authProviders = new ArrayList<String>();
    private final List<String> emailUsers = new ArrayList<String>();
    private final List<String> userPasswords = new ArrayList<String>();
    private final List<String> userInfos = new ArrayList<String>();
    private final List<String> passwords = new ArrayList<String>();

    /**
     * Index -1 returns the newest entry, and an index at or past the end returns an empty string.
     * Any other negative index, or -1 on an empty list, throws IndexOutOfBoundsException. For
     * example, with three users, -1 and 2 give the same value and 3 gives an empty string. The
     * other getters follow the same rule.
     */
    public String getAdobeId(int i) {
        if (i == -1) {
            return decrypt(adobeIds.get(adobeIds.size() - 1));
        } else if (i < adobeIds.size()) {
            return decrypt(adobeIds.get(i));
        } else {
            return "";
        }
    }

    public String getAdobePassword(int i) {
        if (i == -1) {
            return decrypt(adobePasswords.get(adobePasswords.size() - 1));
        } else if (i < adobePasswords.size()) {
            return decrypt(adobePasswords.get(i));
        } else {
            return "";
        }
    }

    public String getAuthProvider(int i) {
        if (i == -1) {
            return authProviders.get(authProviders.size() - 1);
        } else if (i < authProviders.size()) {
            return authProviders.get(i);
        } else {
            return "";
        }
    }

    public String getEmailUser(int i) {
        if (i == -1) {
            return emailUsers.get(emailUsers.size() - 1);
        } else if (i < emailUsers.size()) {
            return emailUsers.get(i);
        } else {
            return "";
        }
    }

    public String getUserPassword(int i) {
        if (i == -1) {
            return decrypt(userPasswords.get(userPasswords.size() - 1));
        } else if (i < userPasswords.size()) {
            return decrypt(userPasswords.get(i));
        } else {
            return "";
        }
    }

    /**
     * All three values are encrypted before any list is touched. encrypt returns an empty string
     * on failure, so a failed encryption still appends an entry and the lists stay aligned.
     */
    public void addUser(String adobeId, String adobePassword, String authProvider, String emailUser, String userPassword) {
        String adobeIdEncrypt = encrypt(adobeId);
        String adobePasswordEncrypt = encrypt(adobePassword);
        String userPasswordEncrypt = encrypt(userPassword);
        authProviders.add(authProvider);
        adobeIds.add(adobeIdEncrypt);
        adobePasswords.add(adobePasswordEncrypt);
        emailUsers.add(emailUser);
        userPasswords.add(userPasswordEncrypt);
    }

    // Encrypt a UTF-8 string based on a passkey and return a Base64-encoded buffer
    private String encrypt(String property) {
        String result;
        byte[] property_bytes;
        try {
            // A null input is encrypted as zero bytes rather than failing.
            if (property != null) {
                property_bytes = property.getBytes(UTF8);
            } else {
                property_bytes = new byte[0];
            }
            // The key and cipher are rebuilt on every call from the fixed passphrase. encrypt and
            // decrypt must share the algorithm, salt and iteration count of 20, or stored values
            // will not decrypt.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec("".getBytes(UTF8), 20));
            // NO_WRAP keeps the Base64 text free of line breaks, and decrypt's DEFAULT decoding
            // accepts it.
            result = new String(Base64.encode(pbeCipher.doFinal(property_bytes), Base64.NO_WRAP), UTF8);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
            result = new String();
        }
        return result;
    }

    private String decrypt(String property) {
        String result = "";
        byte[] property_bytes = null;
        try {
            if (property != null) {
                property_bytes = Base64.decode(property, Base64.DEFAULT);
            } else {
                property_bytes = new byte[0];
            }
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec("".getBytes(UTF8), 20));
            // Decodes the bytes as UTF-8, the encoding encrypt used, so a value encrypted here
            // comes back as the original string.
            result = new String(pbeCipher.doFinal(property_bytes), UTF8);
        } catch (Exception e) {
            // Any failure, such as malformed Base64 or a mismatched key, is reported and returns
            // an empty string, so callers cannot tell a failure from a stored empty value.
            BugSenseHandler.sendException(e);
            return "";
        }
        return result;
    }

    public String getUser(int i) {
        if (i == -1) {
            return decrypt(userInfos.get(userInfos.size() - 1));
        } else if (i < userInfos.size()) {
            return decrypt(userInfos.get(i));
        } else {
            return "";
        }
    }

    public String getPassword(int i) {
        if (i == -1) {
            return decrypt(passwords.get(passwords.size() - 1));
        } else if (i < passwords.size()) {
            return decrypt(passwords.get(i));
        } else {
            return "";
        }
    }
}
