package com.melsanor.dialogs;

import com.melsanor.core.Property;

/**
 * Callback interface for loading properties.
 */
public interface PropertyLoader
{
  /**
   * Load a <code>Property</code> instance. 
   * @param property The property to be loaded.
   * @return The loaded <code>Property</code> instance.
   * @throws Exception
   */
  Property loadProperty(Property property) throws Exception;
}
