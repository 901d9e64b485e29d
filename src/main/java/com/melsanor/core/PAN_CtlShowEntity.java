package com.melsanor.core;

import java.io.Serializable;

/**
 * Description :
 * <code>PAN_CtlShowEntity</code> is a class that contains information
 * about the selection set ordering. Each element of the
 * selection set is represented by the unique entity handle, a set of
 * flags and the selection color index.
 *
 * @see #PAN_CTLSHOWENTITYBLOCK
 * @see #PAN_CTLSHOWENTITYXOR
 * @see #PAN_CTLSHOWENTITYXREF
 * @see Serializable
 */
public class PAN_CtlShowEntity implements Serializable
{
    // uid to support class serialization: the value computed for the class before hashCode was
    // added, so the serialized form sent between client, server and document servers stays the same
    static final long serialVersionUID = 8514810220651041861L;

    /**
     * This constant is used by <code>setFlags()</code> to declare
     * an entity as XOR (exclusive or).
     */
    public static final int PAN_CTLSHOWENTITYXOR = 0x0004;     // XOR entity
    /**
     * This constant is used by <code>setFlags()</code> to declare
     * an entity as block.
     */
    public static final int PAN_CTLSHOWENTITYBLOCK = 0x0008;     // The block
    /**
     * This constant is used by <code>setFlags()</code> to declare
     * an entity as XREF.
     */
    public static final int PAN_CTLSHOWENTITYXREF = 0x0010;     // The XREF

    /**
     * Only the block and XREF bits take part in equality. The XOR bit and any other bits are
     * masked off.
     */
    private static final int COMPARE_FLAGS_MASK = PAN_CTLSHOWENTITYXREF|PAN_CTLSHOWENTITYBLOCK;

    /**
     * A handle can name an entity, a block entity or an XREF file. The flags tell which kind it
     * is.
     */
    private long m_handle;           // ENTITY HANDLE
    private int m_flags;            // ENTITY FLAGS
    private int m_colorInx;       // COLOR INDEX OF ENTITY

    /**
     * The default constructor. The following values are initialized to zero by a
     * call to the delegate.
     *
     * <ul>
     *    <li><code>m_handle</code></li>
     *    <li><code>m_flags</code></li>
     *    <li><code>m_colorInx</code></li>
     * </ul>
     */
    public PAN_CtlShowEntity()
    {
        // A zero handle, no flags and a color index of 0.
        this(0, 0, 0);
    }

    /**
     * Constructor that sets the PAN object handle, the flags
     * and the color index.
     *
     * @param handle     + A handle.
     * @param flags      + Flags.
     * @param colorIndex + An index of a color.
     */
    public PAN_CtlShowEntity(long handle, int flags, int colorIndex)
    {
        m_handle = handle;
        // Flags are stored as given and are not checked against the PAN_CTLSHOWENTITY constants.
        m_flags = flags;
        m_colorInx = colorIndex;
    }

    /**
     * @return The handle of this PAN object.
     *         <ul>
     *                      <li>Entity handle.</li>
     *                      <li>Block entity handle.</li>
     *                      <li>XREF file handle.</li>
     *         </ul>
     */
    public long getHandle()
    {
        return m_handle;
    }

    /**
     * Sets the object handle of the current entity. Valid object
     * handles are:
     *
     * <ul>
     *    <li>Entity handle.</li>
     *    <li>Block entity handle.</li>
     *    <li>XREF file handle.</li>
     * </ul>
     *
     * @param handle + An object handle.
     */
    public void setHandle(long handle)
    {
        m_handle = handle;
    }

    /**
     * @return Returns the specified flag value, which can be
     * any valid entity-related flag.
     *
     * @see #PAN_CTLSHOWENTITYBLOCK
     * @see #PAN_CTLSHOWENTITYXOR
     * @see #PAN_CTLSHOWENTITYXREF
     */
    public int getFlags()
    {
        return m_flags;
    }

    /**
     * Sets the specified flag to declare the object properties. Possible
     * flags are entity-related flags.
     *
     * @param flags + A <code>flag</code> which can be
     *                  any valid entity-related flag.
     * @see #PAN_CTLSHOWENTITYBLOCK
     * @see #PAN_CTLSHOWENTITYXOR
     * @see #PAN_CTLSHOWENTITYXREF
     */
    public void setFlags(int flags)
    {
        m_flags = flags;
    }

    /**
     * @return The entity color index.
     */
    public int getColorIndex()
    {
        return m_colorInx;
    }

    /**
     * Sets the entity color index.
     *
     * @param colorInx + An entity color index.
     */
    public void setColorIndex(int colorInx)
    {
        m_colorInx = colorInx;
    }

    /**
     * Compares this object to another object for logical equality. Returns
     * <code>true</code> if the objects being compared are of the same class, and if
     * the handles and the block and XREF flags are equal.
     *
     * @param object + An object to be compared to this object.
     * @return <code>true</code> if the objects being compared are logically equal,
     * <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof PAN_CtlShowEntity))
        {
            return false;
        }

        PAN_CtlShowEntity tempShowEntity = (PAN_CtlShowEntity)object;

        // Two entries that differ only in the XOR bit or in color index are equal. For example,
        // flags 0x0014 and 0x0010 with the same handle compare equal.
        return ((getHandle() == tempShowEntity.getHandle()) &&
                ((getFlags() & COMPARE_FLAGS_MASK) == (tempShowEntity.getFlags() & COMPARE_FLAGS_MASK)));
    }

    /**
     * Returns a hash code that agrees with <code>equals()</code>. Only the handle and the
     * block and XREF flags are used.
     *
     * @return The hash code of this object.
     */
    @Override
    public int hashCode()
    {
        long handle = getHandle();
        return 31 * (int)(handle ^ (handle >>> 32)) + (getFlags() & COMPARE_FLAGS_MASK);
    }
}
