package com.melsanor.core;

import java.io.Serializable;

/**
 * Description :
 * <code>PAN_LAYER</code> object contains information
 * about a layer.
 *
 * @see Serializable
 */
public class PAN_LAYER implements Serializable
{
    /**
     * Description: Constant indicating the color is not defined.
     *
     * @see #setColor(int)
     */
    public static final int COLOR_UNDEFINED = -1;

    /**
     * No Physical layer.
     */
    public static final int NO_PHYSICAL_LAYER = -1;

    /**
     * Owned entities of a complex entity can be on multiple physical layers.
     */
    public static final int MULTIPLE_LAYER_ENTITY = -2;

    /**
     * The initial layer ID value.
     */
    public static final int INITIAL_LAYER_ID = -3;

    /**
     * Undefined physical layer.
     */
    public static final int UNDEFINED_PHYSICAL_LAYER = -4;

    /**
     * Description : Default layer ID value.
     *
     * @see #getID()
     * @see #setID(long)
     */
    public static final short DEFAULT_LAYER_ID = -1;

    /**
     * Description: Layer functionality off. Objects are not visible.
     *
     * @see #setState(byte)
     */
    public static final byte STATE_OFF = 0x00;

    /**
     * Description: Layer functionality on. Objects are visible.
     *
     * @see #setState(byte)
     */
    public static final byte STATE_ON = 0x01;

    /**
     * Description: Layer functionality toggle. Toggles the other state bits.
     *
     * @see #setState(byte)
     */
    public static final byte STATE_TOGGLE = 0x02;

    /* PAN layer bit definitions */
    private static final byte FLAG_THAWED = 0x01;
    /**
     * Each flag is a separate bit of m_flags. The bits must not overlap, or the setters would
     * change each other's state.
     */
    private static final byte FLAG_READ_ONLY = 0x02;
    private static final byte FLAG_PRINTABLE = 0x04;
    private static final byte FLAG_POLARITY = 0x08;

    /**
     * Fixed serial version so that serialized layers stay readable after the class changes.
     */
    static final long serialVersionUID = -6783969644969638750L;

    /**
     * Layer unique identifier number.
     */
    private long m_id;

    /**
     * Layer name.
     */
    private String m_name;
    /**
     * Default color.
     */
    private int m_color;
    /**
     * Visible / invisible.
     */
    private byte m_state;
    /**
     * A byte to store the layer flags.
     */
    private byte m_flags;

    /**
     * The default constructor.
     * Calls <code>this(0, null, 0, (byte) 0, false)</code> to set the members to default.
     *
     * @see com.melsanor.core.PAN_LAYER#PAN_LAYER(long, String, int, byte, boolean)
     */
    public PAN_LAYER()
    {
        // A layer with id 0, no name, color 0 and state 0 that is not thawed. It is printable, not
        // read-only and has normal polarity.
        this(0, null, 0, (byte) 0, false);
    }

    /**
     * Constructor to instantiate a PAN_LAYER object that requires less parameters.
     *
     * @param id         + The layer id.
     * @param layerName  + The layer name.
     * @see #PAN_LAYER(long, String, int, byte, boolean)
     */
    public PAN_LAYER(long id, String layerName)
    {
        // Color 0, state 0 and not thawed. The delegate then makes it printable, not read-only and
        // normal polarity.
        this(id, layerName, 0, (byte) 0, false);
    }

    /**
     * Constructor to instantiate a PAN_LAYER object. The layer is not read-only,
     * printable and has normal polarity.
     *
     * @param id         + The layer id.
     * @param layerName  + The layer name.
     * @param layerColor + Color.
     * @param layerState + Visible/invisible.
     * @param thawedFlag + A flag indicating that the layer is thawed.
     * @see #PAN_LAYER(long, String, int, byte, boolean, boolean, boolean, boolean)
     */
    public PAN_LAYER(
            long id,
            String layerName,
            int layerColor,
            byte layerState,
            boolean thawedFlag)
    {
        // If the defaults are omitted, a layer is writable, printable and has normal polarity.
        this(id, layerName, layerColor, layerState, thawedFlag, false, true, true);
    }

    /**
     * Constructor.
     *
     * @param id         + Layer id.
     * @param layerName  + Layer name.
     * @param layerColor + Color.
     * @param layerState + Visible/invisible.
     * @param thawedFlag + A flag indicating that the layer is thawed.
     * @param readOnly   + A flag indicating that the layer is read-only.
     * @param printable  + A flag indicating that the layer is printable.
     * @param polarity   + A flag indicating that the layer has normal polarity.
     */
    public PAN_LAYER(
            long id,
            String layerName,
            int layerColor,
            byte layerState,
            boolean thawedFlag,
            boolean readOnly,
            boolean printable,
            boolean polarity)
    {
        m_id = id;
        m_name = layerName;
        m_color = layerColor;
        m_state = layerState;

        // m_flags is cleared first because the setters below only set or clear single bits.
        // Starting from 0 ensures only the requested bits end up set.
        m_flags = 0;
        setThawedState(thawedFlag);
        setReadOnly(readOnly);
        setPrintable(printable);
        setPolarity(polarity);
    }

    /**
     * Constructor to instantiate a PAN_LAYER object.
     *
     * @param layerObject + A layer object to copy from.
     */
    public PAN_LAYER(PAN_LAYER layerObject)
    {
        // Copying from null leaves a layer with all fields zero or null. That means no bits set,
        // so it is not printable and has inverted polarity, unlike the other constructors.
        if (layerObject == null)
        {
            return;
        }

        m_id = layerObject.m_id;
        m_name = layerObject.m_name;
        m_color = layerObject.m_color;
        m_state = layerObject.m_state;
        // Copying the raw byte keeps every flag bit, including any bits without accessors.
        m_flags = layerObject.m_flags;
    }

    /**
     * @return The layer ID.
     */
    public long getID()
    {
        return m_id;
    }

    /**
     * Sets the Layer ID.
     *
     * @param id + Layer ID.
     */
    public void setID(long id)
    {
        m_id = id;
    }

    /**
     * @return The name of the layer.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets a name for the layer.
     *
     * @param layerName + The name of the layer.
     */
    public void setName(String layerName)
    {
        m_name = layerName;
    }

    /**
     * @return The color of the layer.
     */
    public int getColor()
    {
        return m_color;
    }

    /**
     * Sets a color for the layer.
     *
     * @param layerColor + Layer color.
     */
    public void setColor(int layerColor)
    {
        m_color = layerColor;
    }

    /**
     * @return The polarity of the layer.
     *         <code>false</code> is returned if the layer polarity is inverted.
     */
    public boolean getPolarity()
    {
        // A cleared bit means inverted polarity.
        return ((m_flags & PAN_LAYER.FLAG_POLARITY) != 0);
    }

    /**
     * Sets the polarity of the layer.
     *
     * @param newPolarity + True for normal polarity, otherwise inverted polarity.
     */
    public void setPolarity(boolean newPolarity)
    {
        if (newPolarity)
        {
            m_flags |= PAN_LAYER.FLAG_POLARITY;
        }
        else
        {
            m_flags &= ~PAN_LAYER.FLAG_POLARITY;
        }
    }

    /**
     * @return The on / off - flag.
     */
    public byte getState()
    {
        return m_state;
    }

    /**
     * Sets the on / off flag.
     *
     * @param layerState + The state can be one of the following:
     *                     <code>STATE_OFF = 0x00;</code>
     *                     <code>STATE_ON = 0x01;</code>
     *                     <code>STATE_TOGGLE = 0x02;</code>
     */
    public void setState(byte layerState)
    {
        // Stored as given. STATE_TOGGLE is only kept here and is not applied to anything in this
        // method.
        m_state = layerState;
    }

    /**
     * @return The thawed state.
     */
    public boolean getThawedState()
    {
        return ((m_flags & PAN_LAYER.FLAG_THAWED) != 0);
    }

    /**
     * Sets the thawed state to the parameter value.
     *
     * @param layerThawed + A flag indicating the state of the layer.
     */
    public void setThawedState(boolean layerThawed)
    {
        if (layerThawed)
        {
            m_flags |= PAN_LAYER.FLAG_THAWED;
        }
        else
        {
            m_flags &= (~PAN_LAYER.FLAG_THAWED);
        }
    }

    /**
     * @return A flag indicating that this entity is read-only.
     */
    public boolean isReadOnly()
    {
        return ((m_flags & PAN_LAYER.FLAG_READ_ONLY) != 0);
    }

    /**
     * Sets the read-only flag of the layer.
     *
     * @param readOnly + A flag to make the layer read-only.
     */
    public void setReadOnly(boolean readOnly)
    {
        if (readOnly)
        {
            m_flags |= PAN_LAYER.FLAG_READ_ONLY;
        }
        else
        {
            m_flags &= (~PAN_LAYER.FLAG_READ_ONLY);
        }
    }

    /**
     * @return The printable state of the layer.
     *         <code>true</code> is returned, if the layer is marked printable.
     */
    public boolean isPrintable()
    {
        return ((m_flags & PAN_LAYER.FLAG_PRINTABLE) != 0);
    }

    /**
     * Sets the printable state to the specified parameter value.
     *
     * @param printable + A flag indicating the layer print state.
     */
    public void setPrintable(boolean printable)
    {
        if (printable)
        {
            m_flags |= PAN_LAYER.FLAG_PRINTABLE;
        }
        else
        {
            m_flags &= (~PAN_LAYER.FLAG_PRINTABLE);
        }
    }

    /**
     * @return A string representation of this layer object.
     */
    @Override
    public String toString()
    {
        return ("" + m_id + " " + m_name + " " + m_color + " " + getPolarity() + " " + m_state + " " + getThawedState() +
                " " + isReadOnly() + " " + isPrintable());
    }

    /**
     * Returns a hash code value for this object. The code is
     * equal to the layer ID.
     *
     * @return <code>int</code> containing the hash code of this layer object.
     */
    @Override
    public int hashCode()
    {
        // The hash uses only the low 32 bits of the id. Equal layers have equal ids, so equal
        // layers always get the same hash.
        return (int)getID();
    }

    /* Returns <code>true</code> if the layer names are equals. */
    private boolean sameName(PAN_LAYER layer)
    {
        String name1 = getName();
        String name2 = layer.getName();

        // Two null names count as the same name. A null name never matches a non-null one.
        if ((name1 == null) && (name2 == null))
        {
            return true;
        }

        if ((name1 != null) && (name2 != null))
        {
            return name1.equals(name2);
        }

        return false;
    }

    /**
     * Compares this object to another object for logical equality. Returns
     * <code>true</code> if all attributes of the layer have the same values.
     *
     * @param object + An object to be compared to this object.
     * @return <code>true</code> if the objects being compared are logically equal,
     * <code>false</code> otherwise.
     */
    public boolean equals(PAN_LAYER object)
    {
        // null objects are not equal
        if (object == null)
        {
            return false;
        }

        // both layers must have the same ID
        if (getID() != object.getID())
        {
            return false;
        }

        // check fields
        if (!sameName(object))
        {
            return false;
        }

        if (getColor() != object.getColor())
        {
            return false;
        }

        if (getPolarity() != object.getPolarity())
        {
            return false;
        }

        if (getState() != object.getState())
        {
            return false;
        }

        if (getThawedState() != object.getThawedState())
        {
            return false;
        }

        if (isReadOnly() != object.isReadOnly())
        {
            return false;
        }

        return isPrintable() == object.isPrintable();
    }

    /**
     * Compares this object to another object for logical equality. Returns
     * <code>true</code> if the objects being compared are of the same class, and if
     * all attributes of the layer have the same values.
     *
     * @param object + An object to be compared to this object.
     * @return <code>true</code> if the objects being compared are logically equal,
     * <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object object)
    {
        // Instances of other classes are never equal. Instances of this class use the
        // field-by-field comparison in equals(PAN_LAYER).
        if (object instanceof PAN_LAYER)
        {
            return equals((PAN_LAYER)object);
        }

        return false;
    }
}
