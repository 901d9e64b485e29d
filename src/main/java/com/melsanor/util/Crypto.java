package com.melsanor.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common utilities for all cryptography managers.
 */
public class Crypto {

    private static final byte ZERO_BYTE = 0;
    private static final char ZERO_CHAR = '0';

    private static CharsetDecoder decoder = null;
    private static CharsetEncoder encoder = null;

    /**
     * Converts a byte array into a String with hex values.
     * 
     * @param bytes input byte array
     * @return the hex String
     */
    public static String hexToString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Takes the high nibble first. The mask cancels sign extension, so a negative byte
            // such as (byte)0xAB still gives 0x0A here.
            int byteval = (bytes[i] >>> 4) & 0x0f;
            for (int j = 0; j < 2; j++) {
                if (0 <= byteval && byteval <= 9)
                    result.append((char)('0' + byteval));
                else
                    result.append((char)('a' + (byteval - 10)));
                // The second pass uses the low nibble. Output is always two lowercase chars per
                // byte, so {0x0A, (byte)0xFF} gives "0aff".
                byteval = bytes[i] & 0x0f;
            }
        }
        return result.toString();
    }

    /**
     * Converts a String of hex values to its byte array value.
     * 
     * @param text input String
     * @return the byte array value
     */
    public static byte[] stringToHex(String text) {
        // Length must be even: with 3 chars the result has 1 byte and the second pair reads index
        // 3, which throws StringIndexOutOfBoundsException.
        byte[] result = new byte[text.length() / 2];
        for (int i = 0; i < text.length(); i += 2) {
            // k is the shift, 4 for the first char of a pair and 0 for the second, so "0aff" gives
            // {0x0A, (byte)0xFF}.
            for (int j = 0, k = 4; j < 2; j++, k -= 4) {
                char c = text.charAt(i + j);
                // Expects lowercase hex as hexToString writes it; any non-digit is taken as an
                // offset from 'a'.
                int byteval = (Character.isDigit(c)) ? c - '0' : c - 'a' + 10 ;
                // OR is enough because the new array starts zeroed and each nibble lands in its
                // own half of the byte.
                result[i / 2] |= byteval << k;
            }
        }
        return result;
    }

    /** 
     * Destroys a byte array by filling it with {@value #ZERO_BYTE}.
     * 
     * @param b the byte array
     * @return b
     */
    public static byte[] obliterate(byte[] b) {
        // A null array is passed through, so callers can clear buffers that may never have been
        // assigned.
        if (b != null) {
            Arrays.fill(b, ZERO_BYTE);
            int len = b.length;
            // The read-back pass only logs and never throws. The same array is returned for
            // chaining.
            for (int i = 0; i < len; i++) {
                if (b[i] != ZERO_BYTE) {
                    Messages.debugMsg("obliterate(byte[]) failure at index " + i + " of length " + len);
                }
            }
        }
        return b;
    }

    /**
     * Destroys a char array by filling it with {@value #ZERO_CHAR}.
     * 
     * @param c the char array
     * @return c
     */
    public static char[] obliterate(char[] c) {
        if (c != null) {
            // Fills with the digit '0', not the NUL char.
            Arrays.fill(c, ZERO_CHAR);
            int len = c.length;
            for (int i = 0; i < len; i++) {
                if (c[i] != ZERO_CHAR) {
                    Messages.debugMsg("obliterate(char[]) failure at index " + i + " of length " + len);
                }
            }
        }
        return c;
    }

    /**
     * Destroys a StringBuffer by filling it with {@value #ZERO_CHAR}.
     * 
     * @param s the StringBuffer
     * @return s
     */
    public static StringBuffer obliterate(StringBuffer s) {
        // Overwrites in place and keeps the length, so the content becomes that many '0' chars.
        if (s != null) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                s.setCharAt(i, ZERO_CHAR);
            }
            for (int i = 0; i < len; i++) {
                if (s.charAt(i) != ZERO_CHAR) {
                    Messages.debugMsg("obliterate(StringBuffer) failure at index " + i + " of length " + len);
                }
            }
        }
        return s;
    }
    
    /**
     * One shared encoder is created lazily. CharsetEncoder keeps state between calls, so it is
     * only used from the synchronized toByteArray.
     */
    private static CharsetEncoder getEncoder() {
        if (null != encoder) {
            return encoder;
        }
        Charset sourceCharset = Charset.forName("UTF-8");
        encoder = sourceCharset.newEncoder();
        return encoder;
    }
    
    private static CharsetDecoder getDecoder() {
        if (null != decoder) {
            return decoder;
        }
        Charset sourceCharset = Charset.forName("UTF-8");
        decoder = sourceCharset.newDecoder();
        return decoder;
    }
    
    /**
     * Converts a byte array into a char array.
     * 
     * @param bytes input byte array
     * @return the char array; if input is null, returns a zero-length array
     * @throws IllegalStateException if decode finds errors
     */
    public static synchronized char[] toCharArray(byte[] bytes) {
        if (null == bytes) {  // this prevents us from having to check for null every time
            bytes = new byte[0];
        }
        // One char per input byte always fits, since UTF-8 never decodes to more UTF-16 chars than
        // it has bytes.
        CharBuffer charBuffer = CharBuffer.allocate(bytes.length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.position(0);
        byteBuffer.limit(bytes.length);
        // endOfInput is true, so a truncated trailing sequence is reported as an error rather than
        // left pending.
        CoderResult result = getDecoder().decode(byteBuffer, charBuffer, true);
        // On error, both the partial output and the wrapped input are zeroed. wrap shares the
        // array, so the caller's bytes are wiped too.
        if (result.isError()) {
            Messages.debugMsg("toCharArray: error for decode is " + result);
            obliterate(byteBuffer.array());
            obliterate(charBuffer.array());
            throw new IllegalStateException("error for decode is " + result);
        } else {
            // position is the count of chars written. Only that many are copied, so the unused
            // tail is not returned.
            int len = charBuffer.position();
            char[] charArray = new char[len];
            char[] chars = charBuffer.array();
            for (int i = 0; i < len; i++) {
                charArray[i] = chars[i];
            }
            // On success only the working buffer is zeroed and the caller's bytes are left as they
            // were.
            obliterate(charBuffer.array());
            return charArray;
        }
    }
    
    /**
     * Converts a char array into a byte array.
     * 
     * @param chars input char array
     * @return the byte array; if input is null, returns a zero-length array
     * @throws IllegalStateException if encode finds errors
     */
    public static synchronized byte[] toByteArray(char[] chars) {
        if (null == chars) {  // this prevents us from having to check for null every time
            chars = new char[0];
        }
        // UTF-8 needs at most 3 bytes per UTF-16 char (4 per surrogate pair), so 4x always fits;
        // 10 chars reserve 40 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4*chars.length);  // 4x to be safe
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        charBuffer.position(0);
        charBuffer.limit(chars.length);
        CoderResult result = getEncoder().encode(charBuffer, byteBuffer, true);
        // On error only the output buffer is cleared. Unlike toCharArray, the caller's chars stay
        // intact.
        if (result.isError()) {
            Messages.debugMsg("toByteArray: error for encode is " + result);
            obliterate(byteBuffer.array());
            throw new IllegalStateException("error for encode is " + result);
        } else {
            int len = byteBuffer.position();
            byte[] byteArray = new byte[len];
            byte[] bb = byteBuffer.array();
            for (int i = 0; i < len; i++) {
                byteArray[i] = bb[i];
            }
            obliterate(byteBuffer.array());
            return byteArray;
        }
    }
    
    /**
     * Hash the input string with internal default HashSpec and
     * convert to hex value.
     *
     * @param s the string to hash
     * @return the hash of the input string; null on unsupported encoding
     */
    public static String hash(String s) {
        HashSpec hashSpec = new HashSpec();
        byte[] input = null;
        byte[] digest = null;
        String result = null;
        try {
            // A null s throws NullPointerException here. Only UnsupportedEncodingException is
            // caught, and then null is returned.
            input = s.getBytes("UTF-8");
            digest = hash(input, hashSpec);
            result = hexToString(digest);
        } catch (UnsupportedEncodingException e) {
            Messages.error("EncryptionManager: Unsupported Encoding", e);
        }
        // Intermediate arrays are zeroed after the hex conversion. obliterate skips the nulls left
        // by a failed encoding.
        obliterate(input);
        obliterate(digest);
        return result;
    }

    /**
     * Hash the input char array with internal default HashSpec.
     *
     * @param c the chars to hash
     * @return the hash of the input chars
     */
    public static byte[] hash(char[] c) {
        HashSpec hashSpec = new HashSpec();
        // A null c becomes an empty array, so this hashes zero bytes instead of failing.
        byte[] input = Crypto.toByteArray(c);
        byte[] result = hash(input, hashSpec);
        obliterate(input);
        return result;
    }

    /**
     * Hash the input array with given HashSpec.
     *
     * @param input the array to hash
     * @param hashSpec the hashing parameters
     * @return the hash of the input array; null on unsupported algorithm
     */
    public static byte[] hash(byte[] input, HashSpec hashSpec) {
        if (hashSpec == null) {
            return null;
        }
        byte[] digest = null;
        try {
            // The algorithm is whatever hashSpec._algorithm names.
            MessageDigest sha1 = MessageDigest.getInstance(hashSpec._algorithm);
            sha1.reset();
            // Salt is fed before the input, so the first digest is H(salt || input).
            if (hashSpec._salt != null) {
                sha1.update(hashSpec._salt);
            }
            sha1.update(input);
            digest = sha1.digest();

            // Each extra round rehashes the previous digest alone, without salt. With _iterations
            // 2 the result is H(H(H(salt || input))); zero or less leaves a single digest.
            for (int i = 0; i < hashSpec._iterations; i++) {
                sha1.reset();
                digest = sha1.digest(digest);
            }
        } catch (NoSuchAlgorithmException e) {
            Messages.error("EncryptionManger: Unsupported hash algorithm", e);
        }
        return digest;
    }


    /**
     * Creates a key spec from a given symmetric key with the default
     * CryptoSpec values, and returns its byte representation.  
     * This does NOT consume the input key or its backing array.
     * Supply a null key to get a randomly generated one.
     * 
     * @param key the symmetric key
     * @return the symmetric key byte representation
     */
    public static byte[] generateSecretKey(byte[] key, int keyLengthInBits, String algorithm, String providerName) {
        byte[] encoded = null;
        // Null when key creation fails; callers must check before use.
        SecretKey secretKey = newSecretKey(key, keyLengthInBits, algorithm, providerName);
        if (secretKey != null) {
            encoded = secretKey.getEncoded();
            secretKey = null;
        }
        return encoded;
    }
    
    /**
     * Creates a SecretKey from a given symmetric key with the default
     * CryptoSpec values.  This does NOT consume the input key or its
     * backing array. Supply a null key to get a randomly generated one.
     * The last argument names the hash algorithm used to stretch a short key.
     * 
     * @param key the symmetric key
     * @return the new SecretKey
     */
    private static SecretKey newSecretKey(byte[] key, int keyLengthInBits, String algorithm, String providerName) {

        SecretKey secretKey = null;

        if (key == null) {
            secretKey = generateRandomKey(keyLengthInBits, algorithm);
        } else {
            try {
                CryptoSpec cryptoSpec = new CryptoSpec();
                // A negative keyLengthInBits selects the CryptoSpec size. providerName is handed
                // on as the hash algorithm name for stretching.
                byte[] keyData = deriveKeyBytes(key, (keyLengthInBits < 0 ? cryptoSpec.getSecretKeySize() : keyLengthInBits), providerName);
                // A null or empty algorithm selects the CryptoSpec default. The derived bytes are
                // used as they are, and the algorithm only labels the key.
                secretKey = new SecretKeySpec(keyData, ((algorithm == null || algorithm.length() <= 0) ? cryptoSpec.getSecretKeyAlgorithm() : algorithm));
            } catch (NoSuchAlgorithmException e) {
                Messages.error("EncryptionManager: Unsupported secretKey generation algorithm", e);
            }
        }
        
        return secretKey;
    }
    
    /**
     * Generate a random key with a KeyGenerator.
     * 
     * @param keyLengthInBits the size of the key generated
     * @param algorithm the key algorithm, or null for the default
     * @return the new random SecretKey
     */
    private static SecretKey generateRandomKey(int keyLengthInBits, String algorithm) {
        SecretKey secretKey = null;
        try {
            CryptoSpec cryptoSpec = new CryptoSpec();
            // The provider comes from CryptoSpec, not the caller. CryptoSpec has no setter and
            // starts it as null, so the first branch is taken.
            String providerName = cryptoSpec.getProvider();
            KeyGenerator keyGen = null;
            if (providerName == null || providerName.length() == 0) {
                // Only a null algorithm selects the default here; an empty string goes to
                // getInstance unchanged.
                keyGen = KeyGenerator.getInstance(algorithm == null ? cryptoSpec.getSecretKeyAlgorithm() : algorithm);
            } else {
                keyGen = KeyGenerator.getInstance(algorithm == null ? cryptoSpec.getSecretKeyAlgorithm() : algorithm, providerName);
            }
            // Key size in bits; a negative value selects the CryptoSpec size, 128 by default.
            keyGen.init((keyLengthInBits < 0 ? cryptoSpec.getSecretKeySize() : keyLengthInBits));
            secretKey = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Messages.error("EncryptionManger: Unsupported secretKey generation algorithm", e);
        } catch (NoSuchProviderException e) {
            Messages.error("EncryptionManger: Unsupported secretKey generation provider", e);
        }
        return secretKey;
    }

    /**
     * Derives key bytes of a given length from the secretKey seed, hashing
     * padded copies of it when the seed is too short.
     * 
     * @param key the secretKey seed
     * @param numBits the bit size of key
     * @return the new SecretKey byte representation
     */
    private static byte[] deriveKeyBytes(byte[] key, int numBits, String hashAlgoritm) throws NoSuchAlgorithmException {
        if (key == null) {
            return null;
        }
        // numBits is rounded down to whole bytes, so 128 and 130 both give 16 bytes.
        byte[] keyData = new byte[numBits / 8];
        if (key.length >= keyData.length) { // too big - just use first numBits bits
            System.arraycopy(key, 0, keyData, 0, keyData.length);
        } else { // get a bigger digest
            
            // The fill value only survives in bytes the two digests do not cover.
            Arrays.fill(keyData, (byte)127);
            
            // This branch requires key.length of at most 64, or the XOR loops below index past the
            // block.
            byte[] ipad = new byte[64];
            for (int i = 0; i < 64; i++) {
                ipad[i] = 0x36;
            }
            for (int i = 0; i < key.length; i++) {
                ipad[i] ^= key[i];
            }
            
            byte[] opad = new byte[64];
            for (int i = 0; i < 64; i++) {
                opad[i] = 0x5C;
            }
            for (int i = 0; i < key.length; i++) {
                opad[i] ^= key[i];
            }
            
            // Plain single digests: no salt and no extra rounds.
            HashSpec hashSpec = new HashSpec();
            hashSpec._algorithm = hashAlgoritm;
            hashSpec._iterations = 0;
            hashSpec._salt = null;
            byte[] digest1 = hash(ipad, hashSpec);
            byte[] digest2 = hash(opad, hashSpec);
            
            // digest1 must fit in keyData. With SHA-1 and 256-bit keyData, 20 bytes are copied
            // here and 12 from digest2 below.
            System.arraycopy(digest1, 0, keyData, 0, digest1.length);
            // len2 is what is left of keyData, capped at 64; digest2 must be at least that long.
            int len2 = Math.min(ipad.length, keyData.length-digest1.length);
            System.arraycopy(digest2, 0, keyData, digest1.length, len2);
        }
        return keyData;
    }

}
