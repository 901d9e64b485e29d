package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Authorization;
import com.melsanor.core.Property;
import com.melsanor.jvueserver.util.IOUtil;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;

/**
 * The AccessController class manages access requests to the base file and markup files.
 * It uses <code>AccessControlInfo</code> to de/encrypt the files and handle request
 * for passwords modification.
 *
 */
public class AccessController {
    private AccessControlInfo accessInfo = null;

    /**
     * Creates a new instance of AccessController.
     *
     * @param fileName is the name of the existing package file the access controller manages
     */
    public AccessController(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(fileName);
        BufferedInputStream in = new BufferedInputStream(fis);
        // The whole access-control header is read at construction; the stream is not closed if
        // loading throws.
        accessInfo = AccessControlInfo.load(in);
        in.close();
    }

    /**
     * Gets the crypto info from the access control info.
     */
    PackageFileCryptoInfo getCryptoInfo() {
        return accessInfo.getCryptoInfo();
    }

    /**
     * Indicates whether the base file is protected by password or not.
     */
    boolean isBaseFileProtected() {
        return(accessInfo.getBaseFilePassword() != null);
    }

    /**
     * Verifies the authorization to the base file
     *
     * @param auth is the authorization
     * @param salt is the salt used for encoding the password
     * @return true if authorization is OK, otherwise false
     */
    boolean checkBaseAuthorization(Authorization auth, byte[] salt) throws IOException, GeneralSecurityException {
        byte[] savedPw = accessInfo.getBaseFilePassword();
        if (savedPw == null) {
            // no password for the base file
            return true;
        }

        // The salt argument is what gets decrypted; the saved value is the expected hash.
        return checkAuthorization(auth, salt, savedPw);
    }

    private boolean checkAuthorization(Authorization auth, byte[] salt, byte[] encryptedPasswordData) throws IOException, GeneralSecurityException {
        // no password for the authorization
        if (encryptedPasswordData == null) {
            // A missing stored password means the item is unprotected, so any caller passes.
            return true;
        }

        if (auth == null || accessInfo == null || accessInfo.cryptoInfo == null) {
            // no authorization or no crypto info available
            return false;
        }

        byte[] passwordData = getPasswordData(auth);
        if (passwordData == null) {
            return false;
        }

        // decrypt the supplied data with the password
        PackageFileCipher fileCipher = new PackageFileCipher(passwordData, accessInfo.cryptoInfo);
        // The salt bytes are decrypted with a key built from the supplied password, then hashed; a
        // wrong password gives a different hash, or fails the padding check of a block cipher
        // (AES, DESede), and so a mismatch.
        InputStream cipherIn = fileCipher.getCipherInputStream(Cipher.DECRYPT_MODE,
            new ByteArrayInputStream(salt));
        byte[] decryptedPw;
        try {
            decryptedPw = IOUtil.getByteData(cipherIn);
        } catch (IOException badPadding) {
            return false;
        }
        cipherIn.close();

        // compute the hash
        byte[] hashedPW = Crypto.hash(decryptedPw, accessInfo.cryptoInfo.getHashSpec());

        // Both arrays must be non-null here; the hash comes from Crypto.hash and the stored data
        // was checked above.
        return sameBytes(hashedPW, encryptedPasswordData);
    }

    /**
     * Check whether the package file is expired
     *
     * @return true if the package is already expired, otherwise false
     */
    boolean isExpired() {
        GregorianCalendar expiredDate = accessInfo.getExpiredDate();
        if (expiredDate == null) {
            return false;
        }
        return isBeforeToday(expiredDate);
    }

    /**
     * Compares only year, month and day, so a package expiring today is still open until the next
     * day.
     */
    private boolean isBeforeToday(GregorianCalendar d) {
        GregorianCalendar now = new GregorianCalendar();
        int year1 = d.get(Calendar.YEAR);
        int year2 = now.get(Calendar.YEAR);
        if (year1 < year2) {
            return true;
        } else if (year1 > year2) {
            return false;
        }
        int month1 = d.get(Calendar.MONTH);
        int month2 = now.get(Calendar.MONTH);
        if (month1 < month2) {
            return true;
        } else if (month1 > month2) {
            return false;
        }
        // Ties on year and month fall to the day; equal dates give false.
        return(d.get(Calendar.DATE) < now.get(Calendar.DATE));
    }

    /**
     * Indicates if the specified markup file is protected by password or not.
     *
     * @param markupName is the name of the markup file
     * @return true if the markup is password protected, otherwise false
     */
    boolean isMarkupProtected(String markupName) {
        return(accessInfo.getMarkupPassword(markupName) != null);
    }

    /**
     * Verifies the authorization for the markup file save.
     *
     * @param markupName is the name of the markup file
     * @param salt is the salt used for encoding the passwords
     * @param auth is the authorization
     * @return  true is OK, false if not authorized
     */
    boolean checkMarkupAuthorization(String markupName, byte[] salt, Authorization auth) throws IOException, GeneralSecurityException {
        byte[] savedPw = accessInfo.getMarkupPassword(markupName);
        return checkAuthorization(auth, salt, savedPw);
    }

    // We just decode the password, not hash it
    // return the decoded password data
    static byte[] getPasswordData(Authorization auth) {
        byte[] pwData = null;
        if (auth != null) {
            Property[] authProps = auth.getEntries();
            // Exactly one entry is accepted; more or fewer entries yield no password and
            // authorization fails.
            if (authProps != null && authProps.length == 1) {
                String name = authProps[0].getName();
                String value = authProps[0].getValue();
                if ((name.equals("password") || name.equals("MarkupPassword"))
                    && value != null) {
                    // The value is Base64 text; the decoded bytes are the raw password, not a
                    // hash.
                    pwData = Base64.decode(value);
                }
            }
        }
        return pwData;
    }

    private boolean sameBytes(byte[] b1, byte[] b2) {
        boolean same = false;
        // Arrays of different length never match; the loop stops at the first differing byte.
        if (b1.length == b2.length) {
            same = true;
            for (int i = 0; i < b1.length; ++i) {
                if (b1[i] != b2[i]) {
                    same = false;
                    break;
                }
            }
        }
        return same;
    }

    /**
     * Sets a new password for authorizing access to the base file data.
     *
     * @param pw is the new password
     */
    void setBaseFilePassword(byte[] pw) {
        accessInfo.setBaseFileProtectionData(pw);
    }

    /**
     * Adds a password to the markup file being managing.
     *
     * @param pw is the new password
     */
    void addMarkupPassword(String markupName, byte[] pw) {
        accessInfo.addMarkupPassword(markupName, pw);
    }

    /**
     * Gets the password for the saved markup.
     *
     * @param markupName is the name of the markup
     * @return  the password
     */
    byte[] getMarkupPassword(String markupName) {
        return accessInfo.getMarkupPassword(markupName);
    }

    /**
     * Removes the password of the managed markup file.
     */
    void removeMarkupPassword(String markupName) {
        accessInfo.removeMarkupPassword(markupName);
    }

    void saveAccessInfo(OutputStream out) throws IOException {
        accessInfo.save(out);
    }

    int getVersion() {
        return accessInfo.getVersion();
    }
}
