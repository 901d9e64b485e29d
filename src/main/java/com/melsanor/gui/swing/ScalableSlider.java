/*
 * Slider that keeps an integer value and also exposes it as a real number, where real = scale *
 * int + offset. Each CChangeListener is wrapped in an adapter, and the adapter is remembered in a
 * map so that the same wrapper can be removed later.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.border.CBorder;

import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JSlider;
import javax.swing.border.Border;

/**
 * Slider that can be driven either by integer values or by real values
 * mapped linearly onto the integer range.
 *==========================================================================*/
public class ScalableSlider extends JSlider
    implements CSlider
{
    public static final int ENABLED = 1;
    public static final int DISABLED = 0;

    ScalableSlider()
    {
        super();

        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /*======================================================================*
     | BODY: Methods
     *======================================================================*/

    public void setBorder(CBorder border)
    {
        super.setBorder((Border) border);
    }

    public void addChangeListener(CChangeListener l)
    {
        ChangeListenerAdapter listener = new ChangeListenerAdapter(l);
        addChangeListener(listener);
        // If the same listener is added twice, two adapters stay registered, but the map keeps
        // only the latest.
        listenerMap.put(l, listener);
    }

    public void removeChangeListener(CChangeListener l)
    {
        ChangeListenerAdapter ca
            = (ChangeListenerAdapter) listenerMap.get(l);
        removeChangeListener(ca);
        listenerMap.remove(l);

    }

    public void setIntValue(int v)
    {
        if (getIntValue() != v)
            this.setValue(v);
    }

    public void setRealValue(double v)
    {
        // This inverts getRealValue, rounding to the nearest step. After setRealRange(2, 4), scale
        // is 0.02 and offset is 2, so 3.0 becomes round(1.0 / 0.02) = 50.
        setIntValue((int)Math.round((v - offset)/ scale));
    }

    public int getIntValue()
    {
        return this.getValue();
    }

    public double getRealValue()
    {
        return scale * getValue() + offset;
    }

    public void setIntRange(int min, int max)
    {
        setMinimum(min);

        setMaximum(max);

    }

    /**
     * Maps the real range onto integer steps 0..100.
     */
    public void setRealRange(double min, double max)
    {
        setIntRange(0, 100);
        // The scale assumes the 0..100 range set just above; a later setIntRange changes the
        // integer range without updating scale or offset.
        scale = (max - min) / 100;
        offset = min;

    }

    /*======================================================================*
     | BODY: Private data
     *======================================================================*/
    private Hashtable listenerMap = new Hashtable(7);
    /**
     * Until setRealRange runs, a scale of 1 and an offset of 0 make the real and integer values
     * equal.
     */
    private double scale = 1.0;
    private double offset = 0.0;
}
