/*
 * Wraps a ResourceBundle from the resources folder under this class's package and loads icons
 * whose file names that bundle gives from the same class-path folder.
 */
package com.melsanor.designer;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceMap
{
   private final ResourceBundle m_bundle;
   private final String m_path ;
     
     public ResourceMap(String baseName)
     {
          String rPath = this.getClass().getPackage().getName();
          
          // For package com.melsanor.designer and base name Main, the bundle is looked up as
          // com/melsanor/designer/resources/Main.
          rPath = rPath.replace('.','/');

          rPath = rPath + "/resources/";
          
          // Absolute class-path prefix for icons, for example "/com/melsanor/designer/resources/".
          m_path = "/" + rPath;  // Path in JAR file where resources are located
          
          m_bundle = ResourceBundle.getBundle(rPath + baseName);  // Build the Resource bundle 
     }

     public String getString(String key)
     {
          String res = null;
          
          // ResourceBundle.getString throws MissingResourceException for an unknown key.
          res = m_bundle.getString(key);
          
          return(res);
     }
     
     /**
      * Returns 0 when the key is missing or its value is not an integer.
      */
     public int getInteger(String key)
     {
          int res = 0;
          
          try
          {
               String sVal = getString(key);
               res = Integer.parseInt(sVal);
          }
          catch(Exception e)
          {
               // Just silently let res be 0
          }
          
          return(res);
     }

     public Icon getIcon(String key)
     {
          return(this.getImageIcon(key));
     }

     public ImageIcon getImageIcon(String key)
     {
          String imageFile = this.getString(key);
          // Icon values are file names relative to the resources folder, resolved from the
          // class-path root.
          String imagePath = m_path + imageFile;

          URL imageResource = this.getClass().getResource(imagePath);
          ImageIcon icon = new ImageIcon(imageResource, imageFile);
          
          return(icon);
     }

}
