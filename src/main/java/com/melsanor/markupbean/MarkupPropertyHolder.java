package com.melsanor.markupbean;

import com.melsanor.core.Property;

/**
 * Holder for markup properties   
 */
public interface MarkupPropertyHolder  {

    /**
     * Returns <code>true</code> if properties are valid,
     * <code>false</code> otherwise.
     * @return <code>true</code> if properties are valid,
     * <code>false</code> otherwise.
     */
    public boolean isValid();

    /**
     * Returns the property pointed by name or null
     * @param propName
     * @return the property 
     */   
    public Property getProperty(String propName); 

    /**
     * Store the property
     * @param p
     * @return old property
     */   
    public Property putProperty(Property p); 

    /**
     * Lookup a property by name
     * @param starting
     * @return the property
     */
    public Property lookupProperty(String starting);

    /**
     * Retrieve a list of properties
     * @param names
     * @return property array
     */
    public Property[] getProperties(String[] names);


    /**
     * Set multiple properties.
     * @param props 
     */ 
    public void setProperties(Property[] props);


    /**
     * Returns <code>true</code> if properties are changed
     * @return Return <code>true</code> if properties are changed
     */
    public boolean isDirty();

    /**
     * Returns a byte array of the supplied key
     * @param key
     * @return byte array of the key
     */
    public byte[] getBytes(String key);
}
