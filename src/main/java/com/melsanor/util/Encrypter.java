/*
 * Encrypts bytes for a holder of a private key, using either a stored public key or an encoded key
 * passed with each call. The stored key is set through setPublicKey or, in direct-connection mode,
 * copied from the Decrypter in the same JVM. A key passed per call is parsed first as RSA and then
 * as DH. An RSA key encrypts directly with the spec's transformation, while a DH key runs a key
 * agreement with a freshly generated pair and encrypts under the derived DES key. The result pairs
 * the ciphertext with the encoded public key the receiver needs.
 */
package com.melsanor.util;

import com.melsanor.core.VueRemoteException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Encrypter encrypts information using an asymmetric algorithm.
 */
public final class Encrypter {
    
    /**
     * Created lazily in getEncrypter without any lock, unlike Decrypter's instance.
     */
    private static Encrypter instance = null;

    /**
     * directConnection is read only when the instance is first created, so setDirectConnection
     * must run before the first call. For example, calling setDirectConnection(true) after an
     * earlier getEncrypter has no effect, and the stored key stays unset until setPublicKey is
     * called.
     */
    public static Encrypter getEncrypter() throws VueRemoteException {
        if (instance == null) {
            instance = new Encrypter();
            if (directConnection) {
                Decrypter.init();
                // Links the two singletons so that encrypt(byte[]) output can be read by
                // Decrypter.decrypt(byte[]) in the same JVM.
                instance.setPublicKey(Decrypter.getDecrypter().getPublicKey());
            }
        }
        return instance;
    }

    private static boolean directConnection = false;

    public static void setDirectConnection(boolean state) {
        directConnection = state;
    }

    private PublicKey publicKey = null;

    private CryptoSpec spec = null;

    /**
     * Constructor initializes state.
     */
    private Encrypter() {
        spec = new CryptoSpec();
    }

    /**
     * Sets the public encryption key from its encoded form.
     * 
     * @param publicKey
     *            Public encryption key
     * @throws VueRemoteException
     */
    public void setPublicKey(byte[] publicKey) throws VueRemoteException {
        // The assignment happens only after parsing succeeds, so bytes that cannot be parsed throw
        // and leave any earlier key in place.
        this.publicKey = parsePublicKey(publicKey);
    }

    /**
     * The public encryption encoded key.
     * 
     * @return public encryption encoded key
     */
    public byte[] getPublicKey() {
        if (publicKey == null) {
            return null;
        }
        return publicKey.getEncoded();
    }

    /**
     * Probes whether the configured transformation accepts this key. A DH key is rejected at init,
     * and any exception at all is turned into false, which sends encrypt down its fallback path.
     */
    private boolean canEncrypt(PublicKey key) {
        try {
            Cipher cipher = null;
            String providerName = spec.getAsymmetricProvider();
            if (providerName == null || providerName.length() == 0) {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm());
            } else {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm(), providerName);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            // nothing, just return false already
            return false;
        }
    }
    
    /**
     * Returns a two-element array: the ciphertext and the encoded public key that goes with it.
     * When the key passes canEncrypt and encryptWith yields a result, the key's own encoding is
     * returned; otherwise the code below chooses the cipher by the key's algorithm.
     */
    public byte[][] encrypt(byte[] document, byte[] pubKey) throws VueRemoteException {
        PublicKey key = parsePublicKey(pubKey);
        byte[] encryptedPassword = null;
        
        if (key != null && canEncrypt(key)) {
            byte[] result = encryptWith(document, key);
            if(result!=null) {
                return new byte[][] { result, key.getEncoded() };           
            }
        }
        
        try {
            byte[] pubKeyEncoded = null;
            Key p = null;
            Cipher cipher = null;
            
            String keyAlgorithm = key.getAlgorithm();
            if ("DH".equalsIgnoreCase(keyAlgorithm)) {
                // A new DH pair is generated on the receiver's own parameters so that the two
                // sides can agree on a secret.
                DHParameterSpec dhParamSpec = ((DHPublicKey) key).getParams();

                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
                keyGen.initialize(dhParamSpec);

                KeyPair unsafeKeyPair = keyGen.generateKeyPair();
                // Only this public half is returned; the receiver combines it with its own DH
                // private key to derive the same secret.
                pubKeyEncoded = unsafeKeyPair.getPublic().getEncoded();

                KeyAgreement ka = KeyAgreement.getInstance("DH");
                ka.init(unsafeKeyPair.getPrivate());
                ka.doPhase(key, true);
                // The agreed secret is turned into a DES key, which is used once for this
                // document.
                p = ka.generateSecret("DES");

                // ECB with PKCS5 padding rounds the output up to the next multiple of 8 bytes, and
                // always adds at least one byte: a 20-byte document gives 24 bytes, and a 16-byte
                // document gives 24.
                cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            } else {
                // A non-DH key reaches this branch only after canEncrypt rejected it, so
                // cipher.init below typically throws InvalidKeyException, which is wrapped.
                String providerName = spec.getAsymmetricProvider();
                if (providerName == null || providerName.length() == 0) {
                    cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm());
                } else {
                    cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm(), providerName);
                }
                p = key;
                pubKeyEncoded = p.getEncoded();
            }
            cipher.init(Cipher.ENCRYPT_MODE, p);
            encryptedPassword = cipher.doFinal(document);
            return new byte[][] { encryptedPassword, pubKeyEncoded };            
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption provider", e);
        } catch (NoSuchPaddingException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption padding", e);

        } catch (BadPaddingException e) {
            throw new VueRemoteException("Encrypter: Bad padding for assymmetric encryption", e);
        } catch (InvalidKeyException e) {
            throw new VueRemoteException("Encrypter: Invalid Key for assymmetric encryption", e);
        } catch (IllegalBlockSizeException e) {
            throw new VueRemoteException("Encrypter: Illegal block size for assymmetric encryption", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new VueRemoteException("Encrypter: Invalid algorith parameter for assymmetric encryption", e);
        }
    }    

    /**
     * Encrypt the information using an asymmetric algorithm.
     * 
     * @param unencrypted
     *            Unencrypted information
     * @return Encrypted information
     * @throws VueRemoteException
     */
    public byte[] encrypt(byte[] unencrypted) throws VueRemoteException {
        // Uses the stored key and returns null if no key has been set or the input is null.
        return encryptWith(unencrypted, publicKey);
    }

    /**
     * With RSA/ECB/PKCS1Padding and a 2048-bit key, at most 245 bytes (256 minus 11 bytes of
     * padding) fit in one call; a longer input gives a wrapped IllegalBlockSizeException.
     */
    private byte[] encryptWith(byte[] unencrypted, PublicKey key) throws VueRemoteException {
        if (key == null || unencrypted == null) {
            return null;
        }

        try {
            Cipher cipher = null;
            String providerName = spec.getAsymmetricProvider();
            if (providerName == null || providerName.length() == 0) {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm());
            } else {
                cipher = Cipher.getInstance(spec.getAsymmetricAlgorithm(), providerName);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(unencrypted);
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption algorithm", e);
        } catch (NoSuchProviderException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption provider", e);
        } catch (NoSuchPaddingException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption padding", e);

        } catch (BadPaddingException e) {
            throw new VueRemoteException("Encrypter: Bad padding for assymmetric encryption", e);
        } catch (InvalidKeyException e) {
            throw new VueRemoteException("Encrypter: Invalid Key for assymmetric encryption", e);
        } catch (IllegalBlockSizeException e) {
            throw new VueRemoteException("Encrypter: Illegal block size for assymmetric encryption", e);
        }
    }
    
    /**
     * Tries RSA first, then DH only after an InvalidKeySpecException. A NoSuchAlgorithmException
     * on the first attempt is thrown at once, without trying DH.
     */
    private PublicKey parsePublicKey(byte[] pubKey) throws VueRemoteException {
        KeyFactory fact = null;
        PublicKey key = null;
        try {
            fact = KeyFactory.getInstance(spec.getKeyPairGeneratorAlgorithm());
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKey);
            key = fact.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Encrypter: Unsupported keypair generation algorithm", e);
        } catch (InvalidKeySpecException e) {
            try {
                // for the Diffie Hellman
                fact = KeyFactory.getInstance("DH");
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKey);
                key = fact.generatePublic(publicKeySpec);
            } catch (NoSuchAlgorithmException e1) {
                throw new VueRemoteException("Encrypter: Unsupported keypair generation algorithm", e1);
            } catch (InvalidKeySpecException e1) {
                throw new VueRemoteException("Encrypter: Invalid KeySpec", e1);
            }
        }
        
        return key;
    }

}
