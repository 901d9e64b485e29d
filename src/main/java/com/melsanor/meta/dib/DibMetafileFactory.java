package com.melsanor.meta.dib;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

/**
 * The factory class for DIB files.
 * 
 */
public class DibMetafileFactory implements MetafileFactory
{

   /**
    * Creates a DIB metafile.
    */
   @Override
   public Metafile createMetafile()
   {
      // Each call returns a new, independent instance, so metafiles made by one factory never
      // share a header, frame or stream.
      return new DibMetafile();
   }

}
