/*
 * Keeps one per-JVM RSA key pair and decrypts with its private key, or first with a PKCS#8-encoded
 * private key supplied by the caller. init and getDecrypter build the instance once under a shared
 * lock. The constructor generates the key pair at once, so the public half can be handed to
 * Encrypter before any decrypt call. Lookup and cipher failures are wrapped in VueRemoteException.
 */
package com.melsanor.util;

import com.melsanor.core.VueRemoteException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Decrypter decrypts information using an asymmetric algorithm.
 * Encrypter counterpart.
 * 
 * Singleton to be instantiated per JVM
 */
public final class Decrypter {

    /**
     * Set only inside a block synchronized on lock; lock is private so no outside code can hold
     * it.
     */
    private static Decrypter instance = null;
    private static final Object lock = new Object();

    private KeyPair keyPair = null;

    private CryptoSpec spec = null;

    /**
     * Initialize a singleton decrypter
     * 
     * @throws VueRemoteException
     */
    public static void init() throws VueRemoteException {
        // Racing threads still run the constructor only once; if the constructor throws, instance
        // stays null, the exception propagates, and a later call tries again.
        synchronized (lock) {
            if (instance == null) {
                instance = new Decrypter();
            }
        }
    }

    /**
     * Get the singleton decrypter, initializing it if needed.
     * 
     * @return singleton decrypter
     * @throws VueRemoteException
     */
    public static Decrypter getDecrypter() throws VueRemoteException {
        // init takes the same lock again, which Java monitors allow because they are reentrant.
        synchronized (lock) {
            init();
        }
        if (instance == null) {
            throw new VueRemoteException("Decrypter not initialized yet");
        }
        return instance;
    }

    /**
     * Constructor generates keypair and initializes state.
     * 
     * @throws VueRemoteException
     */
    private Decrypter() throws VueRemoteException {
        // spec must be assigned first, since initKeyPair reads the generator algorithm, provider
        // and key size from it.
        spec = new CryptoSpec();
        initKeyPair();
    }

    /**
     * The public encryption encoded key.
     * 
     * @return public encryption key
     */
    public byte[] getPublicKey() {
        // X.509-encoded form, which is what Encrypter.setPublicKey and Encrypter.parsePublicKey
        // parse.
        return keyPair.getPublic().getEncoded();
    }

    /**
     * PKCS#8-encoded form, which parsePrivateKey accepts, so a caller can keep these bytes and
     * later pass them back to decrypt(byte[], byte[]).
     */
    public byte[] getPrivateKey() {
        return keyPair.getPrivate().getEncoded();
    }

    /**
     * Any exception from parsing or decrypting with the caller's key is swallowed, as is a null
     * result, and the call is retried with this instance's own private key; only the second
     * attempt can throw. For example, with a stale key, PKCS#1 decryption typically fails with a
     * BadPaddingException, which is dropped, and the second attempt decrypts data that was made
     * with getPublicKey.
     */
    public byte[] decrypt(byte[] encryptedbytes, byte[] currentPrivateKey) throws Exception {
        try {
            PrivateKey key = parsePrivateKey(currentPrivateKey);
            if (key != null) {
                byte[] result = decrypt(encryptedbytes, key);
                if (result != null) {
                    return result;
                }
            }
        } catch (Exception e) {
            // do nothing here
        }

        // the given private key cannot decrypt, fall back to this instance's private key
        return decrypt(encryptedbytes, keyPair.getPrivate());
    }

    /**
     * Parses with the key pair algorithm from spec (RSA), so only RSA PKCS#8 bytes succeed; other
     * bytes raise a wrapped InvalidKeySpecException.
     */
    private PrivateKey parsePrivateKey(byte[] privateKeyBytes) throws VueRemoteException {
        KeyFactory fact = null;
        try {
            fact = KeyFactory.getInstance(spec.getKeyPairGeneratorAlgorithm());
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            return fact.generatePrivate(privateKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Decrypter: Unsupported keypair generation algorithm", e);
        } catch (InvalidKeySpecException e) {
            throw new VueRemoteException("Decrypter: Invalid KeySpec", e);
        }
    }
    
    /**
     * Decrypt the encrypted information using an asymmetric algorithm.
     * 
     * @param encrypted
     *            Encrypted information
     * @return Unencrypted information
     * @throws VueRemoteException
     */
    public byte[] decrypt(byte[] encrypted) throws VueRemoteException {
        if (keyPair == null) {
            throw new VueRemoteException("Decryption not initialized");
        }

        return decrypt(encrypted, keyPair.getPrivate());
    }

    /**
     * Returns null instead of throwing when either argument is null. A new Cipher is built on
     * every call, so concurrent calls share no cipher state.
     */
    public byte[] decrypt(byte[] encrypted, PrivateKey privateKey) throws VueRemoteException {
        
        if (privateKey == null || encrypted == null) {
            return null;
        }

        Cipher cipher = null;
        try {
            String providerName = spec.getAsymmetricProvider();
            if (providerName == null || providerName.length() == 0) {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm());
            } else {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm(), providerName);
            }
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // RSA with a 2048-bit key takes exactly one 256-byte block here; other lengths give an
            // IllegalBlockSizeException, which is wrapped below.
            return cipher.doFinal(encrypted);
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Decrypter: Unsupported assymmetric encryption algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new VueRemoteException("Decrypter: Unsupported assymmetric encryption provider", e);
        } catch (NoSuchPaddingException e) {
            throw new VueRemoteException("Decrypter: Unsupported assymmetric encryption padding", e);

        } catch (BadPaddingException e) {
            throw new VueRemoteException("Decrypter: Bad padding for assymmetric encryption", e);
        } catch (InvalidKeyException e) {
            throw new VueRemoteException("Decrypter: Invalid Key for assymmetric encryption", e);
        } catch (IllegalBlockSizeException e) {
            throw new VueRemoteException("Decrypter: Illegal block size for assymmetric encryption", e);
        }
    }

    /**
     * Initialize the internal KeyPair
     * 
     * @throws VueRemoteException
     */
    private void initKeyPair() throws VueRemoteException {
        KeyPairGenerator keyGen = null;
        try {
            String providerName = spec.getKeyPairGeneratorProvider();

            if (providerName == null || providerName.length() == 0) {
                keyGen = KeyPairGenerator.getInstance(spec.getKeyPairGeneratorAlgorithm());
            } else {
                keyGen = KeyPairGenerator.getInstance(spec.getKeyPairGeneratorAlgorithm(), providerName);
            }

            // A fresh SecureRandom seeds generation; with spec's default of 2048 bits each JVM run
            // gets a new pair, so data encrypted for an earlier run cannot be decrypted with this
            // instance's key.
            keyGen.initialize(spec.getKeyPairSize(), new SecureRandom());
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Decrypter: Unsupported KeyPair generation algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new VueRemoteException("Decrypter: Unsupported KeyPair generation provider", e);
        }
    }

}
