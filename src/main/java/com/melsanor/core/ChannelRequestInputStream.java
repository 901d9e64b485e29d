package com.melsanor.core;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class extends ObjectInputStream to only resolve an allowed list of classes:
 * com.melsanor.core classes and a fixed set of JDK types.
 */
public class ChannelRequestInputStream extends ObjectInputStream
{
  public ChannelRequestInputStream(InputStream in) throws IOException 
  {
    super(in);
  }

  protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException 
  {
    // Only a fixed set of names may be resolved: the com.melsanor.core package and its arrays by
    // prefix, listed JDK types by exact name, and one named stream class. Any other class in the
    // stream, including any field type inside an allowed class, fails the whole read.
    if (osc.getName().startsWith("com.melsanor.core") ||
        osc.getName().startsWith("[Lcom.melsanor.core.") ||
        osc.getName().equals(Object[].class.getName()) ||
        osc.getName().equals(Hashtable.class.getName()) ||
        osc.getName().equals(HashMap.class.getName())   ||
        osc.getName().equals(String.class.getName())    ||
        osc.getName().equals(String[].class.getName())  ||
        osc.getName().equals(Boolean.class.getName())   ||
        osc.getName().equals(Boolean[].class.getName())  ||
        osc.getName().equals(boolean[].class.getName())    ||
        osc.getName().equals(Byte.class.getName())      ||
        osc.getName().equals(byte[].class.getName())    ||
        osc.getName().equals(byte[][].class.getName())    ||
        osc.getName().equals(Long.class.getName()) ||
        osc.getName().equals(long[].class.getName()) ||
        osc.getName().equals(Integer.class.getName()) ||
        osc.getName().equals(int[].class.getName()) ||
        osc.getName().equals(int[][].class.getName()) ||
        osc.getName().equals(Double.class.getName()) ||
        osc.getName().equals(double[].class.getName()) ||
        osc.getName().equals(float[].class.getName()) ||
        osc.getName().equals(Number.class.getName()) ||
        osc.getName().equals(ArrayList.class.getName()) ||
        osc.getName().equals(Vector.class.getName()) ||
        osc.getName().equals(Pattern.class.getName())||
        osc.getName().equals(Rectangle.class.getName())||
        osc.getName().equals(IOException.class.getName()) ||
        osc.getName().equals(Exception.class.getName()) ||
        osc.getName().equals(Throwable.class.getName()) ||
        osc.getName().equals("com.melsanor.vueconnection.VueInputStream")) 
      return super.resolveClass(osc);

       // Rejecting here happens before any instance of the class is created, so the read stops at
       // the first name that is not listed.
       throw new InvalidClassException(osc.getName(),"Unauthorized deserialization attempt");
       
  }

}
