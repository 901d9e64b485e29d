/*
 * Loads EDA design information that arrives as a series of byte chunks, and later exports it as
 * XML. Each load call decodes one chunk, reading the page-name and design-name header only once.
 * It then finds or creates the DesignImpl whose name matches the chunk's list name and lets it
 * read its part. DesignImpl reads page numbers and section names directly, but passes each
 * reference-designator and net payload to a RefDesImpl or NetImpl. These store the bytes in a
 * shared CacheableBlock under a handle and decode them only when getGates or getPages is called.
 * exportToXml walks the loaded designs through the public getters and writes them as nested
 * elements.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.EntityListData;
import com.melsanor.io.ConvertedDataInput;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.Persistable;
import com.melsanor.io.StorageCache;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.util.LongArrayList;
import com.melsanor.util.Messages;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of the EDADesignInfo interface.
 */
public class EDADesignInfoImpl implements EDADesignInfo
{
   private static final int UNSET_INDEX = -1;
   private static final int UNSET_ID = -1;

   /**
    * These arrays double as "header already read" flags: while null, the next chunk is expected to
    * start with the header; once set, later chunks go straight to design data.
    */
   private String[] pageNames = null;
   private String[] designNames = null;
   /**
    * Both are created lazily by getSource and getReader; reader is the block that new section
    * payloads are currently appended to.
    */
   private StorageCache source = null;
   private CacheableBlock reader = null;
   /**
    * Holds the length of the chunk currently being loaded; checkLength uses it as the upper bound
    * for every count or length read from that chunk.
    */
   private int chunkSize = 0;

   /**
    * Indexed in step with designNames; an entry stays null until a chunk naming that design has
    * been loaded.
    */
   private DesignImpl[] designs = null;

   /**
    * Loads one chunk of EDA design information.
    * The page names and design names are read from the first chunk only.
    *
    * @param data The chunk to load.
    * @return The same data object when the current design is not fully
    * loaded yet, a request for the next design when it is, or null after
    * the last design or on error.
    */
   public EntityListData load(EntityListData data)
   {
      try
      {
         byte[] bytes = data.getData();
         // Refreshed before any reading, so the bounds in checkLength always follow the current
         // chunk rather than an earlier one.
         chunkSize = bytes.length;
         ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
         ConvertedInputStream cis = new ConvertedInputStream(bais, true, true);
         if (pageNames == null)
         {
            // The header is a short count followed by that many length-prefixed strings, first for
            // pages and then for designs.
            short numPages = cis.readShort();
            pageNames = new String[numPages];
            for (int i = 0; i < numPages; i++)
            {
               pageNames[i] = readString(cis);
            }
         }

         if (designNames == null)
         {
            short numDesigns = cis.readShort();
            designNames = new String[numDesigns];
            // Sized from the same count as designNames so that a design's index finds both its
            // name and its object.
            designs = new DesignImpl[numDesigns];
            for (int i = 0; i < numDesigns; i++)
            {
               designNames[i] = readString(cis);
            }

         }

         int designIndex = 0;
         DesignImpl design = null;

         String designName = data.getListName();
         // A blank list name resolves to the first design, so a first request made with "" loads
         // designNames[0].
         if (designName.trim().equals(""))
         {
            designName = designNames[0];
         }

         // Linear search by name, where the first match wins if names repeat. If nothing matches,
         // design stays null; the read call then throws, and the catch block logs the exception
         // and returns null.
         for (; designIndex < designNames.length; designIndex++)
         {
            if (designNames[designIndex].equals(designName))
            {
               design = designs[designIndex];
               if (design == null)
               {
                  design = new DesignImpl(designIndex);
                  designs[designIndex] = design;
               }
               break;
            }
         }
                                          
         // A design can span several chunks: DesignImpl.read reads the page header only on its
         // first call and appends sections on every call.
         design.read(cis, cis.isConverted());

         // Example with designs ["A","B"]: when A's last chunk arrives, load returns a request for
         // "B" starting at 0; when B's last chunk arrives, it finishes the current block and
         // returns null.
         if (data.isFullyLoaded())
         {
            if ((designIndex + 1) < designNames.length)
            {
               return new EntityListData(designNames[designIndex+1], 0);
            }
            else
            {
               if (reader != null)
               {
                  reader.finish();
               }

               return null;
            }
         }
         else
         {
            /* not fully loaded yet. */
            data.setStartIndex(data.getStartIndex() + data.getNumberOfEntities());
            if (data.getListName().trim().equals(""))
               data.setListName(designName);

            // Clears the bytes before the same object is handed back for the next chunk.
            data.setData(null, 0);

            return data;
         }
      }
      catch (Exception e)
      {
         // Any failure, including the IOException raised by checkLength, ends loading: it is
         // logged and load returns null.
         Messages.error("Unexpected error while loading EDA design information", e);
      }

      return null;
   }

   /**
    * Keeps appending to the current block while it has room; otherwise it finishes the block and
    * starts a new one. Sections keep their own reference to the block they were added to, so their
    * handles still refer to the right block. isConverted matters only when a new block is created.
    */
   private CacheableBlock getReader(boolean isConverted)
   {
      if ((reader == null) || !reader.hasRoom())
      {
         if (reader != null)
         {
            reader.finish();
         }

         reader = new CacheableBlock(getSource(), isConverted);
      }

      return reader;
   }

   private StorageCache getSource()
   {
      if (source == null)
      {
         source = new StorageCache("EDADesignInfo");
      }

      return source;
   }

   /**
    * Rejects negative values and any value larger than the whole current chunk, since neither can
    * describe data that fits in it.
    */
   private int checkLength(int length) throws IOException
   {
      if (length < 0 || length > chunkSize)
         throw new IOException("Invalid length in EDA design information: " + length);
      return length;
   }

   /**
    * Reads an int byte length and then that many bytes, decoded with the platform default charset.
    */
   private String readString(DataInput in) throws IOException
   {
      byte[] data = new byte[checkLength(in.readInt())];
      in.readFully(data);
      return new String(data);
   }

   /**
    * Page numbers are 1-based: getPageName(1) returns pageNames[0]. Both methods need the header
    * to have been loaded.
    */
   @Override
   public int getNumPages()
   {return pageNames.length;}

   @Override
   public String getPageName(int pageNum)
   {return pageNames[pageNum - 1];}

   @Override
   public Enumeration getDesigns()
   {
      // Reads the designs field on each call and walks it in index order, including any entries
      // that are still null.
      return new Enumeration()
      {
         private int index = 0;
         
         @Override
         public boolean hasMoreElements()
         {return ((designs != null) && (index < designs.length));}

         @Override
         public Object nextElement()
         {return designs[index++];}
      };
   }
   
   Design[] getDesignArray()
   {
      return designs;
   }

   String getDesignName(int index)
   {
      return designNames[index];
   }

   /**
    * Escapes the characters that are not allowed in an XML attribute value.
    */
   private static String escapeXml(String text)
   {
      // Null passes through unchanged; for example "A&B" becomes "A&amp;B".
      if (text == null)
         return null;
      StringBuffer sb = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char ch = text.charAt(i);
         switch (ch)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(ch); break;
         }
      }
      return sb.toString();
   }

   /**
    * Returns true only when every element has been written and every stream closed; an IOException
    * is logged and false is returned.
    */
   public boolean exportToXml( String filename )
   {
      boolean success = false;
      try
      {
         
         FileOutputStream fos = new FileOutputStream(filename);
         OutputStreamWriter osw = new OutputStreamWriter(fos);
         BufferedWriter bw = new BufferedWriter(osw);
         PrintWriter out = new PrintWriter(bw); 
         out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         out.println("<DesignInfo name=\"CPanEDADesignInfo data from VCET (obtained by PM_CTLGETATTRIBUTE)\">");
         out.println("<PageNames>");
         // Writes pages with the same 1-based index that getPageName takes.
         for(int i = 1; i < this.getNumPages()+1; i++)
         {
             out.println("<Page index=\""+ i + "\" name=\"" + escapeXml(this.getPageName(i)) + "\" />");
         }
         out.println("</PageNames>");

         out.println("<Designs>");

         Design[] aDesign;
         aDesign = getDesignArray();

         for (int i=0; i < aDesign.length; i++)
         {
            Design dD;
            dD = aDesign[i];
            out.println("<Design name=\"" + escapeXml(dD.getName()) + "\" >");

            int iPCB = dD.getPCBPage();
            // DesignImpl stores -1 for a missing PCB or 3D page, so the matching element is left
            // out.
            if( iPCB != -1 ) 
              out.println("<PCB_Page index=\"" + iPCB + "\" />");

            int iPCB3D = dD.getPCB3DPage();
            if( iPCB3D != -1 ) 
              out.println("<PCB_3D_Page index=\"" + iPCB3D + "\" />");

            int[] sch = dD.getSchematicPages();
            // Reference designators and nets are written only inside this block, that is, only
            // when the design has a schematic page array.
            if(sch != null)
            {
                out.println("<SCH_Pages>");
                for(int j = 0; j < sch.length; j++)
                {
                    out.println("<Page index=\"" + sch[j] + "\" />");
                }
                out.println("</SCH_Pages>");

                Enumeration refdeses = dD.getRefDeses();
                if(refdeses != null)
                {
                    out.println("<RefDeses>");
                    while(refdeses.hasMoreElements())
                    {
                        RefDes rd = (RefDes)refdeses.nextElement();
                        out.println("<RefDes name=\"" + escapeXml(rd.getName()) + "\" >");
                        
                        Enumeration gates = rd.getGates();
                        while(gates.hasMoreElements())
                        {
                            Gate gate = (Gate)gates.nextElement();
                            out.println("<Gate name=\"" + escapeXml(gate.getName()) + "\" page=\"" + gate.getPage() + "\" >");
                            
                            String[] pins = gate.getPins();
                            if(pins != null)
                            {
                                out.println("<Pins>");
                                for(int k = 0; k < pins.length; k++)
                                {
                                    out.println("<Pin name=\"" + escapeXml(pins[k]) + "\" />");
                                }
                                out.println("</Pins>");
                            }
                            out.println("</Gate>");
                        }

                        out.println("</RefDes>");
                    }
                    out.println("</RefDeses>");
                }

                Enumeration nets = dD.getNets();
                out.println("<Nets>");
                while(nets.hasMoreElements())
                {
                    Net netD = (Net)nets.nextElement();
                    out.println("<Net name=\"" + escapeXml(netD.getName()) + "\" >");
                    int[] pageArr = netD.getPages();
                    if(pageArr != null)
                    {
                        for(int m = 0; m < pageArr.length; m++)
                        {
                            out.println("<Page index=\"" + pageArr[m] + "\" >");
                            // Every page gets a Pins element, which stays empty when getPins
                            // yields no array.
                            String[] pinArr = netD.getPins(pageArr[m]);
                            out.println("<Pins>");
                            if(pinArr != null)
                            {
                                for(int n = 0; n < pinArr.length; n++)
                                {
                                    out.println("<Pin name=\"" + escapeXml(pinArr[n]) + "\" />");
                                }
                            }
                            out.println("</Pins>");
                            out.println("</Page>");
                        }
                    }
                    out.println("</Net>");
                }
                out.println("</Nets>");
            }
            out.println("</Design>");
         }
         out.println("</Designs>");

         out.println("</DesignInfo>");

         out.close();
         bw.close();
         osw.close();
         fos.close();
         success = true;
      }
      catch( IOException e )
      {
         Messages.error("Exception when dump EDA design info into a file", e);
      }

      return success;
   }

   public class GateImpl implements Gate
   {
      private String name;
      private String[] pins;
      private int page;

      GateImpl(String name, String[] pins, int page)
      {
         this.name = name;
         this.pins = pins;
         this.page = page;
      }

      @Override
      public String getName()
      {return name;}

      @Override
      public String[] getPins()
      {return pins;}

      @Override
      public int getPage()
      {return page;}
   }

   /**
    * The payload holds an encoded int array of page numbers, which is decoded again on every
    * getPages call.
    */
   public class NetImpl extends SectionBase implements Net
   {
      NetImpl(String name, byte[] data, boolean isConverted)
      {
         super(name, data, isConverted);
      }

      @Override
      public int[] getPages()
      {
         final LongArrayList pages = new LongArrayList();
         // The stored chunk is replayed through a Persistable whose readFrom does the decoding.
         // writeTo is empty because this path only reads.
         getReader().writeEntryTo(
            new Persistable()
            {
               @Override
               public void readFrom(DataInput in) throws IOException
               {
                  int[] pageArray = (int[])EntityValueCodec.readValue(in.readByte(), (ConvertedDataInput)in);
                  for (int i = 0; i < pageArray.length; i++)
                  {
                     pages.add(pageArray[i]);
                  }
               }

               @Override
               public void writeTo(DataOutput out) throws IOException
               {}
            }, getHandle());

         // Copies the collected long values into a new int array, so each caller gets its own
         // array.
         int[] result = new int[pages.size()];
         for (int i = 0; i < result.length; i++)
         {
            result[i] = (int)pages.get(i);
         }

         return result;
      }

      @Override
      public String[] getPins(int page)
      {
         return null;
      }
   }

   /**
    * The payload holds an int array of gate pages. For each page it holds a string array of gate
    * names, and after each name a string array of that gate's pins. Example: pages [3,5] where
    * page 3 names U1A and U1B gives two GateImpls on page 3, each with its own pin array.
    */
   public class RefDesImpl extends SectionBase implements RefDes
   {
      RefDesImpl(String name, byte[] data, boolean isConverted)
      {
         super(name, data, isConverted);
      }

      @Override
      public Enumeration getGates()
      {
         final Vector gates = new Vector();

         getReader().writeEntryTo(
            new Persistable()
            {
               @Override
               public void readFrom(DataInput in) throws IOException
               {
                  int[] gatePages = (int[])EntityValueCodec.readValue(in.readByte(), (ConvertedDataInput)in);
                  for (int i = 0; i < gatePages.length; i++)
                  {
                     String[] gateNames = (String[])EntityValueCodec.readValue(in.readByte(), (ConvertedDataInput)in);
                     for (int j = 0; j < gateNames.length; j++)
                     {
                        String[] pinNames = (String[])EntityValueCodec.readValue(in.readByte(), (ConvertedDataInput)in);
                        gates.addElement(new GateImpl(gateNames[j], pinNames, gatePages[i]));
                     }
                  }
               }

               @Override
               public void writeTo(DataOutput out) throws IOException
               {
               }
            }, getHandle());

         // Enumerates a vector newly decoded on this call, so repeated getGates calls do not share
         // state.
         return new Enumeration()
         {
            private int index = 0;

            @Override
            public boolean hasMoreElements()
            {return index < gates.size();}

            @Override
            public Object nextElement()
            {return gates.elementAt(index++);}
         };
      }
   }

   /**
    * The constructor registers the payload with the outer class's current block, which may first
    * finish and replace a full block. The returned handle identifies the payload within that
    * block.
    */
   abstract class SectionBase
   {
      private String name;
      private CacheableBlock reader;
      private int handle;

      SectionBase(String name, byte[] data, boolean isConverted)
      {
         this.name = name;
         reader = EDADesignInfoImpl.this.getReader(isConverted);
         handle = reader.addChunk(data);
      }

      public String getName()
      {return name;}

      protected CacheableBlock getReader()
      {return reader;}

      protected int getHandle()
      {return handle;}
   }

   public class DesignImpl implements Design
   {
      private int[] schematicPages;
      private int pcbPage;
      private int pcb3DPage;
      private final Vector refDeses = new Vector();
      private final Vector nets = new Vector();
      private int index;

      DesignImpl(int index)
      {
         this.index = index;
      }

      /**
       * The page header (PCB page, 3D page, then a count and that many schematic pages, all read
       * as shorts) is read only while schematicPages is null. Every call then reads the section
       * counts, the names with their lengths, and the payloads.
       */
      void read(DataInput in, boolean isConverted) throws IOException
      {
         if (schematicPages == null)
         {
            pcbPage = in.readShort();
            // Non-positive page numbers become -1, for example 0 becomes -1, which exportToXml
            // treats as "no page".
            if (pcbPage <= 0)
               pcbPage = -1;
            pcb3DPage = in.readShort();
            if (pcb3DPage <= 0)
               pcb3DPage = -1;
            // Counts are bounded by the chunk size before arrays are allocated from them.
            schematicPages = new int[checkLength(in.readShort())];
            for (int i = 0; i < schematicPages.length; i++)
            {
               schematicPages[i] = in.readShort();
            }
         }

         int numRefDeses = checkLength(in.readInt());
         int numNets = checkLength(in.readInt());

         String[] refDesNames = new String[numRefDeses];
         int[] refDesLengths = new int[numRefDeses];
         for (int i = 0; i < numRefDeses; i++)
         {
            refDesNames[i] = readString(in);
            refDesLengths[i] = checkLength(in.readInt());
         }

         String[] netNames = new String[numNets];
         int[] netLengths = new int[numNets];
         for (int i = 0; i < numNets; i++)
         {
            netNames[i] = readString(in);
            netLengths[i] = checkLength(in.readInt());
         }

         // Payloads follow all the name and length entries, reference designators first and then
         // nets, in the same order as their names.
         for (int i = 0; i < numRefDeses; i++)
         {
            byte[] data = new byte[refDesLengths[i]];
            in.readFully(data);
            refDeses.addElement(new RefDesImpl(refDesNames[i], data, isConverted));
         }

         for (int i = 0; i < numNets; i++)
         {
            byte[] data = new byte[netLengths[i]];
            in.readFully(data);
            nets.addElement(new NetImpl(netNames[i], data, isConverted));
         }
      }

      /**
       * The name is looked up in the outer designNames by this design's index rather than stored
       * here.
       */
      @Override
      public String getName()
      {return getDesignName(index);}

      @Override
      public int[] getSchematicPages()
      {return schematicPages;}

      @Override
      public int getPCBPage()
      {return pcbPage;}

      @Override
      public int getPCB3DPage()
      {return pcb3DPage;}

      @Override
      public Enumeration getRefDeses()
      {return refDeses.elements();}

      @Override
      public Enumeration getNets()
      {return nets.elements();}
   }
}
