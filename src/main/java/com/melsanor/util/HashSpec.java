package com.melsanor.util;

import com.melsanor.core.Property;
import com.melsanor.vuelink.io.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * How a password is hashed: the digest algorithm, an optional salt put in front of the input, and
 * the number of times the digest is hashed again (see <code>Crypto.hash</code>).
 * <p>
 * The server tells the client which hashing a protected markup or package file uses with a
 * "HashType" property: "0" for the first package file version (MD5), "1" for the second (SHA-1),
 * else the {@link #serialize() serialized} spec.
 */
public class HashSpec
{
    /**
     * Only used when a spec is built directly; the "0" and "1" property values replace it.
     */
    public String _algorithm = "SHA-256";

    /**
     * 0 means the digest is not hashed again.
     */
    public int _iterations = 0;

    /**
     * Null means no salt. save writes -1 for it and 0 for an empty salt, so the two stay different
     * after a round trip.
     */
    public byte[] _salt = null;

    /**
     * Writes algorithm (UTF), iterations (int), salt length (int, -1 without salt) and salt.
     */
    public void save(OutputStream out) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeUTF(_algorithm);
        dos.writeInt(_iterations);
        if (_salt == null)
            dos.writeInt(-1);
        else
        {
            dos.writeInt(_salt.length);
            dos.write(_salt);
        }
        // The caller's stream is flushed but not closed, so the caller can go on writing to it.
        dos.flush();
    }

    /**
     * Reads what {@link #save(OutputStream)} wrote.
     */
    public void load(InputStream in) throws IOException
    {
        DataInputStream dis = new DataInputStream(in);
        _algorithm = dis.readUTF();
        _iterations = dis.readInt();
        int saltLength = dis.readInt();
        // Any negative length is read as "no salt".
        if (saltLength < 0)
            _salt = null;
        else
        {
            _salt = new byte[saltLength];
            // Throws EOFException when the stream holds fewer salt bytes than the length says.
            dis.readFully(_salt);
        }
    }

    /**
     * @return the saved form in Base64, on one line
     */
    public String serialize() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        save(bytes);
        return Base64.encode(bytes.toByteArray(), Base64.NO_LINE_BREAKS);
    }

    /**
     * @return the spec a "HashType" property names, or null for any other property or a value
     *         that cannot be read
     */
    public static HashSpec propertyToHashSpec(Property property)
    {
        if (property == null || !Property.PROP_HASH_TYPE.equals(property.getName()))
            return null;
        String value = property.getValue();
        if (value == null)
            return null;
        HashSpec spec = new HashSpec();
        // "0" and "1" are tested before any Base64 decoding, so they never go through load. They
        // keep 0 iterations and no salt.
        if (value.equals("0"))
            spec._algorithm = "MD5";
        else if (value.equals("1"))
            spec._algorithm = "SHA-1";
        else
        {
            try
            {
                spec.load(new ByteArrayInputStream(Base64.decode(value)));
            }
            catch (IOException e)
            {
                Messages.debugMsg("Unreadable hash type " + value, e);
                return null;
            }
        }
        return spec;
    }
}
