/*
 * Holds fixed defaults for symmetric keys, RSA key pairs, the asymmetric cipher transformation,
 * the charset and hashing. There are no setters, so every instance reports the same values, and
 * Crypto, Decrypter and Encrypter each create a fresh one wherever they need a setting.
 */
package com.melsanor.util;

/**
 * CryptoSpec specifies various encryption/decryption parameters.
 */
public class CryptoSpec {

    /**
     * A null provider sends Crypto.generateRandomKey to the platform's default KeyGenerator
     * lookup; Decrypter and Encrypter apply the same null-or-empty test to the two other provider
     * fields.
     */
    private String provider = null;

    /**
     * The three hash getters pass through whatever defaults this HashSpec carries.
     */
    private HashSpec hashSpec = new HashSpec();

    public static final String DEFAULT_SYMMETRIC_ALGORITHM = "AES";
    public static final int DEFAULT_SYMMETRIC_KEYSIZE = 128;

    private String charset = "UTF-8";
    private byte[] salt = new byte[16];

    private String secretKeyAlgorithm = DEFAULT_SYMMETRIC_ALGORITHM;
    private int secretKeySize = DEFAULT_SYMMETRIC_KEYSIZE;

    private String keyPairGeneratorAlgorithm = "RSA";

    private String keyPairGeneratorProvider = null;

    private int keyPairSize = 2048;

    private String asymmetricAlgorithm = "RSA/ECB/PKCS1Padding";

    private String asymmetricProvider = null;

    public String getProvider() { return provider; }
    public String getHashAlgorithm() { return hashSpec._algorithm; }
    public int getHashIterations() { return hashSpec._iterations; }
    public byte[] getHashSalt() { return hashSpec._salt; }
    public String getCharset() { return charset; }
    /**
     * Returns the stored array itself rather than a copy, so a caller that writes into it changes
     * the salt of this instance.
     */
    public byte[] getSalt() { return salt; }
    public String getSecretKeyAlgorithm() { return secretKeyAlgorithm; }
    public int getSecretKeySize() { return secretKeySize; }
    public String getKeyPairGeneratorAlgorithm() { return keyPairGeneratorAlgorithm; }
    public String getKeyPairGeneratorProvider() { return keyPairGeneratorProvider; }
    public String getAsymmetricAlgorithm() { return asymmetricAlgorithm; }
    public String getAsymmetricProvider() { return asymmetricProvider; }
    public int getKeyPairSize() { return keyPairSize; }

}
