package com.melsanor.io;

import com.melsanor.util.Messages;

import java.lang.reflect.Constructor;

/**
 * Constructs a BufferDataInput through reflection, trying the implementation
 * classes in turn.  Returns null if none can be constructed.
 */

public class BufferDataInputFactory
{
    /**
     * The constructor is shared by all callers once one of the classes has been found. It is not
     * synchronized.
     */
    public static Constructor cachedConstructor = null;

    /**
     * Creates dataInput by using the first implementation class that can be found.
     * Invokes ctor using reflection. If fails, returns null.
     */
    public static BufferDataInput create(byte[] data, boolean isBigEndian) {
        if (cachedConstructor == null) {
            try {
                // "i" is tried first. "h" is used only if this lookup fails.
                Class c = Class.forName("com.melsanor.io.i");
                // The constructor takes (byte[], boolean).
                cachedConstructor = c.getConstructor(new Class[] { data.getClass(), boolean.class });
            } catch (Throwable t) {
                Messages.debugMsg(50, "Error creating ByteBufferDataInput object: ", t);
            }

            if (cachedConstructor == null)
                try {
                    Class c = Class.forName("com.melsanor.io.h");
                    cachedConstructor = c.getConstructor(new Class[] { data.getClass(), boolean.class });
                } catch (Throwable t) {
                    Messages.debugMsg(50, "Error creating ByteBufferDataInput object: ", t);
                }
        }

        BufferDataInput dataInput = null;
        try {
            // If neither class was found, cachedConstructor is null. The resulting exception is
            // caught, so null is returned.
            dataInput = (BufferDataInput) cachedConstructor.newInstance(new Object[] { data, isBigEndian ? Boolean.TRUE : Boolean.FALSE });
        } catch (Throwable t) {
            Messages.debugMsg(50, "Error creating BufferDataInput object: ", t);
        }

        return dataInput;
    }

}
