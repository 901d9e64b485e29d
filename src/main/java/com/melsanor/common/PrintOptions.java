package com.melsanor.common;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/** 
 * The PrintOptions class shares properties of a printing dialog box
 * with collaborating context.
 */
public class PrintOptions implements Constants, Serializable {
	/** How to scale. */
	private int m_scaling;

	/** To fit option. */
	public static final int SCALING_FIT = 0;

	/** By factors. */
	public static final int SCALING_FACTOR = 1;

	/** By a single factor. */
	public static final int SCALING_SCALE = 2;

	/** Factor #1. */
	private double m_factor1;

	/** Factor #2. */
	private double m_factor2;

	/** Units used for the factors. */
	private int m_units;

	/** Units are pixels. */
	public static final int UNITS_PIXEL = 0;

	/** Units are inches. */
	public static final int UNITS_INCH = 1;

	/** Units are millimeters. */
	public static final int UNITS_MM = 2;

	/** Units are twips. */
	public static final int UNITS_TWIP = 3;

	/** Scale factor. */
	private double m_scale;

	/** Which pages to print. */
	private int m_pages;

	/** All pages. */
	public static final int PAGES_ALL = 0;
  
	/** Current page. */
	public static final int PAGES_CURRENT = 1;

	/** Range of pages. */ 
	public static final int PAGES_RANGE = 2;

	/** From page. */
	private int m_fromPage;

	/** To page. */
	private int m_toPage;
  
	/** Which subset to print. */
	private int m_contents;

	/** All parts. */
	public static final int CONTENTS_ALL = 0;
  
	/** Current part. */
	public static final int CONTENTS_CURRENT = 1;

	/** Part number range. */
	public static final int CONTENTS_RANGE = 2;

	/** From part number. */
	private int m_fromContent;

	/** To part number. */
	private int m_toContent; 

	/** Selected printer. */
	private String m_printer;

	/** How many copies. */
	private int m_copies;

	/** Selected predefined paper size. */
	private int m_paperSize;

	/** Custom paper size. */
	private PAN_CtlDimensions m_paperDimensions = null;
	
	/** Custom defined name. */
	private String m_paperName = null;

	/** Pixels per inch for screen resolution. */
	public final static int SCREEN_RESOLUTION = 72; 

	/** Millimeters 25.4 mm/inch. */
	private final static double MM_PER_INCH = 25.4;

	/************************************************************************
	 *  Predefined paper sizes.
	 ***********************************************************************/
	/** No paper size. */
	public static final int CUSTOM_PAPER_SIZE = -1;

	/** Letter 8 1/2 x 11 in. */
	public static final int PAPER_LETTER = 1;        

	/** Letter Small 8 1/2 x 11 in. */
	public static final int PAPER_LETTERSMALL = 2;   

	/** Tabloid 11 x 17. */
	public static final int PAPER_TABLOID = 3;       

	/** Ledger 17 x 11. */
	public static final int PAPER_LEDGER = 4;        

	/** Legal 8 1/2 x 14 in. */
	public static final int PAPER_LEGAL = 5;         

	/** Statement 5 1/2 x 8 1/2 in. */
	public static final int PAPER_STATEMENT = 6;     

	/** Executive 7 1/4 x 10 1/2 in. */
	public static final int PAPER_EXECUTIVE = 7;     

	/** A3 297 x 420 mm. */
	public static final int PAPER_A3 = 8;            

	/** A4 210 x 297 mm. */
	public static final int PAPER_A4 = 9;            

	/** A4 Small 210 x 297 mm. */
	public static final int PAPER_A4SMALL = 10;      

	/** A5 148 x 210 mm. */
	public static final int PAPER_A5 = 11;           

	/** B4 250 x 354. */
	public static final int PAPER_B4 = 12;           

	/** B5 182 x 257 mm. */
	public static final int PAPER_B5 = 13;           

	/** Folio 8 1/2 x 13 in. */
	public static final int PAPER_FOLIO = 14;        

	/** Quarto 215 x 275 mm. */
	public static final int PAPER_QUARTO = 15;           

	/** 10x14 in. */
	public static final int PAPER_10X14 = 16;        

	/** 11x17 in. */
	public static final int PAPER_11X17 = 17;        

	/** Note 8 1/2 x 11 in. */
	public static final int PAPER_NOTE = 18;         
  
	/** Envelope #9 3 7/8 x 8 7/8. */
	public static final int PAPER_ENV_9 = 19;              
  
	/** Envelope #10 4 1/8 x 9 1/2. */
	public static final int PAPER_ENV_10 = 20;       
  
	/** Envelope #11 4 1/2 x 10 3/8. */
	public static final int PAPER_ENV_11 = 21;       
  
	/** Envelope #12 4 \xBE x 11. */
	public static final int PAPER_ENV_12 = 22;       
  
	/** Envelope #14 5 x 11 1/2. */
	public static final int PAPER_ENV_14 = 23;       
  
	/** C size sheet. */
	public static final int PAPER_CSHEET = 24;       
  
	/** D size sheet. */
	public static final int PAPER_DSHEET = 25;       
  
	/** E size sheet. */
	public static final int PAPER_ESHEET = 26;       
  
	/** Envelope DL 110 x 220mm. */
	public static final int PAPER_ENV_DL = 27;       
  
	/** Envelope C5 162 x 229 mm. */
	public static final int PAPER_ENV_C5 = 28;       
  
	/** Envelope C3  324 x 458 mm. */
	public static final int PAPER_ENV_C3 = 29;       
  
	/** Envelope C4  229 x 324 mm. */
	public static final int PAPER_ENV_C4 = 30;       
  
	/** Envelope C6  114 x 162 mm. */
	public static final int PAPER_ENV_C6 = 31;       
  
	/** Envelope C65 114 x 229 mm. */
	public static final int PAPER_ENV_C65 = 32;      
  
	/** Envelope B4  250 x 353 mm. */
	public static final int PAPER_ENV_B4 = 33;       
  
	/** Envelope B5  176 x 250 mm. */
	public static final int PAPER_ENV_B5 = 34;       
  
	/** Envelope B6  176 x 125 mm. */
	public static final int PAPER_ENV_B6 = 35;       
  
	/** Envelope 110 x 230 mm. */
	public static final int PAPER_ENV_ITALY = 36;    
  
	/** Envelope Monarch 3.875 x 7.5 in. */
	public static final int PAPER_ENV_MONARCH = 37;  
  
	/** 6 3/4 Envelope 3 5/8 x 6 1/2 in. */
	public static final int PAPER_ENV_PERSONAL = 38; 
  
	/** US Std Fanfold 14 7/8 x 11 in. */
	public static final int PAPER_FANFOLD_US = 39;   
  
	/** German Std Fanfold 8 1/2 x 12 in. */
	public static final int PAPER_FANFOLD_STD_GERMAN = 40;
  
	/** German Legal Fanfold 8 1/2 x 13 in. */
	public static final int PAPER_FANFOLD_LGL_GERMAN = 41;    
  
  /**
   * B4 (ISO) 250 x 353 mm.
   */
	public static final int PAPER_ISO_B4 = 42;

  /**
   * Japanese Postcard 100 x 148 mm.
   */
	public static final int PAPER_JAPANESE_POSTCARD = 43;

  /**
   * 9 x 11 in.
   */
	public static final int PAPER_9X11 = 44;
	
  /**
   * 10 x 11 in.
   */
	public static final int PAPER_10X11 = 45;
  
  /**
   * 15 x 11 in.
   */
	public static final int PAPER_15X11 = 46;
  
  /**
   * Envelope Invite 220 x 220 mm.
   */
	public static final int PAPER_ENV_INVITE = 47;
  
  /**
   * RESERVED--DO NOT USE
   */
	public static final int PAPER_RESERVED_48 = 48;
  
  /**
   * RESERVED--DO NOT USE
   */
	public static final int PAPER_RESERVED_49 = 49;
  
  /**
   * Letter Extra 9 \xBD x 12 in.
   */
	public static final int PAPER_LETTER_EXTRA = 50;
  
  /**
   * Legal Extra 9 \xBD x 15 in.
   */
	public static final int PAPER_LEGAL_EXTRA = 51;
  
  /**
   * Tabloid Extra 11.69 x 18 in.
   */
	public static final int PAPER_TABLOID_EXTRA = 52;
  
  /**
   * A4 Extra 9.27 x 12.69 in.
   */
	public static final int PAPER_A4_EXTRA = 53;
  
  /**
   * Letter Transverse 8 \xBD x 11 in.
   */
	public static final int PAPER_LETTER_TRANSVERSE = 54;
  
  /**
   * A4 Transverse 210 x 297 mm.
   */
	public static final int PAPER_A4_TRANSVERSE = 55;
  
  /**
   * Letter Extra Transverse 9\xBD x 12 in.
   */
	public static final int PAPER_LETTER_EXTRA_TRANSVERSE = 56;
  
  /**
   * SuperA/SuperA/A4 227 x 356 mm.
   */
	public static final int PAPER_A_PLUS = 57;
	  
  /**
   * SuperB/SuperB/A3 305 x 487 mm.
   */
	public static final int PAPER_B_PLUS = 58;
		  
  /**
   * Letter Plus 8.5 x 12.69 in.
   */
	public static final int PAPER_LETTER_PLUS = 59;
		  
  /**
   * A4 Plus 210 x 330 mm.
   */
	public static final int PAPER_A4_PLUS = 60;
		  
  /**
   * A5 Transverse 148 x 210 mm.
   */
	public static final int PAPER_A5_TRANSVERSE = 61;
		  
  /**
   * B5 (JIS) Transverse 182 x 257 mm.
   */
	public static final int PAPER_B5_TRANSVERSE = 62;
		  
  /**
   * A3 Extra 322 x 445 mm.
   */
	public static final int PAPER_A3_EXTRA = 63;
		  
  /**
   * A5 Extra 174 x 235 mm.
   */
	public static final int PAPER_A5_EXTRA = 64;
		  
  /**
   * B5 (ISO) Extra 201 x 276 mm.
   */
	public static final int PAPER_B5_EXTRA = 65;
		  
  /**
   * A2 420 x 594 mm.
   */
	public static final int PAPER_A2 = 66;
		  
  /**
   * A3 Transverse 297 x 420 mm.
   */
	public static final int PAPER_A3_TRANSVERSE = 67;
		  
  /**
   * A3 Extra Transverse 322 x 445 mm.
   */
	public static final int PAPER_A3_EXTRA_TRANSVERSE = 68;
		  
  /**
   * Japanese Double Postcard 200 x 148 mm.
   */
	public static final int PAPER_DBL_JAPANESE_POSTCARD = 69;
		  
  /**
   * A6 105 x 148 mm.
   */
	public static final int PAPER_A6 = 70;
		  
  /**
   * Japanese Envelope Kaku #2.
   */
	public static final int PAPER_JENV_KAKU2 = 71;
		  
  /**
   * Japanese Envelope Kaku #3.
   */
	public static final int PAPER_JENV_KAKU3 = 72;
		  
  /**
   * Japanese Envelope Chou #3.
   */
	public static final int PAPER_JENV_CHOU3 = 73;
		  
  /**
   * Japanese Envelope Chou #4.
   */
	public static final int PAPER_JENV_CHOU4 = 74;
		  
  /**
   * Letter Rotated 11 x 8 1/2 11 in.
   */
	public static final int PAPER_LETTER_ROTATED = 75;
		  
  /**
   * A3 Rotated 420 x 297 mm.
   */
	public static final int PAPER_A3_ROTATED = 76;
		  
  /**
   * A4 Rotated 297 x 210 mm.
   */
	public static final int PAPER_A4_ROTATED = 77;
		  
  /**
   * A5 Rotated 210 x 148 mm.
   */
	public static final int PAPER_A5_ROTATED = 78;
		  
  /**
   * B4 (JIS) Rotated 364 x 257 mm.
   */
	public static final int PAPER_B4_JIS_ROTATED = 79;
		  
  /**
   * B5 (JIS) Rotated 257 x 182 mm.
   */
	public static final int PAPER_B5_JIS_ROTATED = 80;
		  
  /**
   * Japanese Postcard Rotated 148 x 100 mm.
   */
	public static final int PAPER_JAPANESE_POSTCARD_ROTATED = 81;
		  
  /**
   * Double Japanese Postcard Rotated.
   */
	public static final int PAPER_DBL_JAPANESE_POSTCARD_ROTATED = 82;
		  
  /**
   * A6 Rotated 148 x 105 mm.
   */
	public static final int PAPER_A6_ROTATED = 83;
		  
  /**
   * Japanese Envelope Kaku #2 Rotated.
   */
	public static final int PAPER_JENV_KAKU2_ROTATED = 84;
		  
  /**
   * Japanese Envelope Kaku #3 Rotated.
   */
	public static final int PAPER_JENV_KAKU3_ROTATED = 85;
		  
  /**
   * Japanese Envelope Chou #3 Rotated.
   */
	public static final int PAPER_JENV_CHOU3_ROTATED = 86;
		  
  /**
   * Japanese Envelope Chou #4 Rotated.
   */
	public static final int PAPER_JENV_CHOU4_ROTATED = 87;
		  
  /**
   * B6 (JIS) 128 x 182 mm.
   */
	public static final int PAPER_B6_JIS = 88;
		  
  /**
   * B6 (JIS) Rotated 182 x 128 mm.
   */
	public static final int PAPER_B6_JIS_ROTATED = 89;
		  
  /**
   * 12 x 11 in.
   */
	public static final int PAPER_12X11 = 90;
		  
  /**
   * Japanese Envelope You #4.
   */
	public static final int PAPER_JENV_YOU4 = 91;
		  
  /**
   * Japanese Envelope You #4 Rotated.
   */
	public static final int PAPER_JENV_YOU4_ROTATED = 92;
		  
  /**
   * PRC 16K 146 x 215 mm.
   */
	public static final int PAPER_P16K = 93;
		  
  /**
   * PRC 32K 97 x 151 mm.
   */
	public static final int PAPER_P32K = 94;
		  
  /**
   * PRC 32K(Big) 97 x 151 mm.
   */
	public static final int PAPER_P32KBIG = 95;
		  
  /**
   * PRC Envelope #1 102 x 165 mm.
   */
	public static final int PAPER_PENV_1 = 96;
		  
  /**
   * PRC Envelope #2 102 x 176 mm.
   */
	public static final int PAPER_PENV_2 = 97;
		  
  /**
   * PRC Envelope #3 125 x 176 mm.
   */
	public static final int PAPER_PENV_3 = 98;
		  
  /**
   * PRC Envelope #4 110 x 208 mm.
   */
	public static final int PAPER_PENV_4 = 99;
		  
  /**
   * PRC Envelope #5 110 x 220 mm.
   */
	public static final int PAPER_PENV_5 = 100;
		  
  /**
   * PRC Envelope #6 120 x 230 mm.
   */
	public static final int PAPER_PENV_6 = 101;
		  
  /**
   * PRC Envelope #7 160 x 230 mm.
   */
	public static final int PAPER_PENV_7 = 102;
		  
  /**
   * PRC Envelope #8 120 x 309 mm.
   */
	public static final int PAPER_PENV_8 = 103;
		  
  /**
   * PRC Envelope #9 229 x 324 mm.
   */
	public static final int PAPER_PENV_9 = 104;
		  
  /**
   * PRC Envelope #10 324 x 458 mm.
   */
	public static final int PAPER_PENV_10 = 105;
		  
  /**
   * PRC 16K Rotated.
   */
	public static final int PAPER_P16K_ROTATED = 106;
		  
  /**
   * PRC 32K Rotated.
   */
	public static final int PAPER_P32K_ROTATED = 107;
		  
  /**
   * PRC 32K(Big) Rotated.
   */
	public static final int PAPER_P32KBIG_ROTATED = 108;
		  
  /**
   * PRC Envelope #1 Rotated 165 x 102 mm.
   */
	public static final int PAPER_PENV_1_ROTATED = 109;
		  
  /**
   * PRC Envelope #2 Rotated 176 x 102 mm.
   */
	public static final int PAPER_PENV_2_ROTATED = 110;
		  
  /**
   * PRC Envelope #3 Rotated 176 x 125 mm.
   */
	public static final int PAPER_PENV_3_ROTATED = 111;
		  
  /**
   * PRC Envelope #4 Rotated 208 x 110 mm.
   */
	public static final int PAPER_PENV_4_ROTATED = 112;
		  
  /**
   * PRC Envelope #5 Rotated 220 x 110 mm.
   */
	public static final int PAPER_PENV_5_ROTATED = 113;
		  
  /**
   * PRC Envelope #6 Rotated 230 x 120 mm.
   */
	public static final int PAPER_PENV_6_ROTATED = 114;
		  
  /**
   * PRC Envelope #7 Rotated 230 x 160 mm.
   */
	public static final int PAPER_PENV_7_ROTATED = 115;
		  
  /**
   * PRC Envelope #8 Rotated 309 x 120 mm.
   */
	public static final int PAPER_PENV_8_ROTATED = 116;
		  
  /**
   * PRC Envelope #9 Rotated 324 x 229 mm.
   */
	public static final int PAPER_PENV_9_ROTATED = 117;
		  
  /**
   * PRC Envelope #10 Rotated 458 x 324 mm.
   */
	public static final int PAPER_PENV_10_ROTATED = 118;
  
  /**
   * This array is one-to-one with the above defined PAPER constants
   * used in this class.
   */
  final public static String[] PAPER_DESCRIPTIONS = {
    "Not Selected", 
    "Letter 8 1/2 x 11 in",
    "Letter Small 8 1/2 x 11 in",  
    "Tabloid 11 x 17 in",
    "Ledger 17 x 11 in",
    "Legal 8 1/2 x 14 in",
    "Statement 5 1/2 x 8 1/2 in", 
    "Executive 7 1/4 x 10 1/2 in",
    "A3 297 x 420 mm",
    "A4 210 x 297 mm",
    "A4 Small 210 x 297 mm",       
    "A5 148 x 210 mm",
    "B4 (JIS) 250 x 354",
    "B5 (JIS) 182 x 257 mm",              
    "Folio 8 1/2 x 13 in",
    "Quarto 215 x 275 mm",
    "10x14 in",                 
    "11x17 in", 
    "Note 8 1/2 x 11 in",
    "Envelope #9 3 7/8 x 8 7/8",
    "Envelope #10 4 1/8 x 9 1/2",
    "Envelope #11 4 1/2 x 10 3/8",
    "Envelope #12 4 \u00be x 11",
    "Envelope #14 5 x 11 1/2",
    "C size sheet",
    "D size sheet",    
    "E size sheet",   
    "Envelope DL 110 x 220mm",
    "Envelope C5 162 x 229 mm",
    "Envelope C3  324 x 458 mm",
    "Envelope C4  229 x 324 mm",
    "Envelope C6  114 x 162 mm",
    "Envelope C65 114 x 229 mm",
    "Envelope B4  250 x 353 mm",
    "Envelope B5  176 x 250 mm",
    "Envelope B6  176 x 125 mm",
    "Envelope 110 x 230 mm", 
    "Envelope Monarch 3.875 x 7.5 in",
    "6 3/4 Envelope 3 5/8 x 6 1/2 in",
    "US Std Fanfold 14 7/8 x 11 in",
    "German Std Fanfold 8 1/2 x 12 in",
    "German Legal Fanfold 8 1/2 x 13 in", 
    "B4 (ISO) 250 x 353 mm",
    "Japanese Postcard 100 x 148 mm",
    "9 x 11 in",
    "10 x 11 in",
    "15 x 11 in",  
    "Envelope Invite 220 x 220 mm",
    "RESERVED--DO NOT USE",
    "RESERVED--DO NOT USE",
    "Letter Extra 9 \u00bd x 12 in",
    "Legal Extra 9 \u00bd x 15 in",
    "Tabloid Extra 11.69 x 18 in",
    "A4 Extra 9.27 x 12.69 in",
    "Letter Transverse 8 \u00bd x 11 in",
    "A4 Transverse 210 x 297 mm", 
    "Letter Extra Transverse 9\u00bd x 12 in",
    "SuperA/SuperA/A4 227 x 356 mm", 
    "SuperB/SuperB/A3 305 x 487 mm",
    "Letter Plus 8.5 x 12.69 in",
    "A4 Plus 210 x 330 mm",
    "A5 Transverse 148 x 210 mm",
    "B5 (JIS) Transverse 182 x 257 mm",
    "A3 Extra 322 x 445 mm",
    "A5 Extra 174 x 235 mm",
    "B5 (ISO) Extra 201 x 276 mm",
    "A2 420 x 594 mm",
    "A3 Transverse 297 x 420 mm",
    "A3 Extra Transverse 322 x 445 mm",
    "Japanese Double Postcard 200 x 148 mm",
    "A6 105 x 148 mm",
    "Japanese Envelope Kaku #2",
    "Japanese Envelope Kaku #3",
    "Japanese Envelope Chou #3",
    "Japanese Envelope Chou #4",
    "Letter Rotated 11 x 8 1/2 11 in",
    "A3 Rotated 420 x 297 mm",
    "A4 Rotated 297 x 210 mm",
    "A5 Rotated 210 x 148 mm",
    "B4 (JIS) Rotated 364 x 257 mm",
    "B5 (JIS) Rotated 257 x 182 mm",
    "Japanese Postcard Rotated 148 x 100 mm",
    "Double Japanese Postcard Rotated",
    "A6 Rotated 148 x 105 mm",
    "Japanese Envelope Kaku #2 Rotated",
    "Japanese Envelope Kaku #3 Rotated",
    "Japanese Envelope Chou #3 Rotated",
    "Japanese Envelope Chou #4 Rotated",
    "B6 (JIS) 128 x 182 mm",
    "B6 (JIS) Rotated 182 x 128 mm",
    "12 x 11 in",
    "Japanese Envelope You #4",
    "Japanese Envelope You #4 Rotated",
    "PRC 16K 146 x 215 mm",
    "PRC 32K 97 x 151 mm",
    "PRC 32K(Big) 97 x 151 mm",
    "PRC Envelope #1 102 x 165 mm",
    "PRC Envelope #2 102 x 176 mm",
    "PRC Envelope #3 125 x 176 mm",
    "PRC Envelope #4 110 x 208 mm",
    "PRC Envelope #5 110 x 220 mm",
    "PRC Envelope #6 120 x 230 mm",
    "PRC Envelope #7 160 x 230 mm",
    "PRC Envelope #8 120 x 309 mm",
    "PRC Envelope #9 229 x 324 mm",
    "PRC Envelope #10 324 x 458 mm",
    "PRC 16K Rotated",
    "PRC 32K Rotated",
    "PRC 32K(Big) Rotated",
    "PRC Envelope #1 Rotated 165 x 102 mm",
    "PRC Envelope #2 Rotated 176 x 102 mm",
    "PRC Envelope #3 Rotated 176 x 125 mm",
    "PRC Envelope #4 Rotated 208 x 110 mm",
    "PRC Envelope #5 Rotated 220 x 110 mm",
    "PRC Envelope #6 Rotated 230 x 120 mm",
    "PRC Envelope #7 Rotated 230 x 160 mm",
    "PRC Envelope #8 Rotated 309 x 120 mm",
    "PRC Envelope #9 Rotated 324 x 229 mm",
    "PRC Envelope #10 Rotated 458 x 324 mm"
  };

  /**
   * Private hashtable to map paper size indices to their dimensions
   * in screen resolution pixels.
   */
  private final static Hashtable PAPER_DIMENSIONS_TABLE =
											 new Hashtable(118);

  /**
   * The result is in screen pixels at 72 per inch. For example, 8.5 x 11 in gives 612 x 792.
   */
  private final static PAN_CtlDimensions dimensionsFromInches(final double width,
															  final double height) {
  	return new PAN_CtlDimensions(width * SCREEN_RESOLUTION,
								 height * SCREEN_RESOLUTION);
  }
  
  /**
   * Millimetres are converted to inches by dividing by 25.4, then scaled by 72 pixels per inch.
   * For example, A4 at 210 x 297 mm gives about 595.28 x 841.89.
   */
  private final static PAN_CtlDimensions dimensionsFromMillimeters(final double width,
						 final double height) {
  	return new PAN_CtlDimensions(width * SCREEN_RESOLUTION / MM_PER_INCH,
								 height * SCREEN_RESOLUTION / MM_PER_INCH);
  }
  
  /**
   * This fills the shared table of predefined sizes in screen pixels, keyed by the PAPER_
   * constants. Keys run from 1 to 118, with no entry for 0 or CUSTOM_PAPER_SIZE. Adding a constant
   * requires a matching entry here and a matching description in PAPER_DESCRIPTIONS at the same
   * index.
   */
  private static void initPaperDimensions() {
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER),
							   dimensionsFromInches(8.5, 11)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTERSMALL),
							   dimensionsFromInches(8.5, 11)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_TABLOID), 
							   dimensionsFromInches(11.0, 17.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LEDGER),
							   dimensionsFromInches(17.0, 11.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LEGAL),
							   dimensionsFromInches(8.5, 14.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_STATEMENT),
							   dimensionsFromInches(5.5, 8.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_EXECUTIVE),
							   dimensionsFromInches(7.25, 10.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A3),
							   dimensionsFromMillimeters(297, 420)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4),
							   dimensionsFromMillimeters(210, 297)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4SMALL),
							   dimensionsFromMillimeters(210, 297)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A5),
							   dimensionsFromMillimeters(148, 210)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B4),
							   dimensionsFromMillimeters(250, 354)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B5),
							   dimensionsFromMillimeters(182, 257)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_FOLIO),
							   dimensionsFromInches(8.5, 13)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_QUARTO),
							   dimensionsFromMillimeters(215, 275)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_10X14),
							   dimensionsFromInches(10.0, 14.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_11X17),
							   dimensionsFromInches(11.0, 17.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_NOTE),
							   dimensionsFromInches(8.5, 11.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_9),
							   dimensionsFromInches(3.875, 8.875));                          
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_10),
							   dimensionsFromInches(4.125, 9.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_11),
							   dimensionsFromInches(4.5, 10.375)); 
	// These values are given directly in pixels rather than converted from inches. 792 is 11 in at
	// 72 pixels per inch.
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_12),
							   new PAN_CtlDimensions(341.856, 792)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_14),
							   dimensionsFromInches(5.0, 11.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_CSHEET),
							   dimensionsFromInches(17.0, 22.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_DSHEET),
							   dimensionsFromInches(22.0, 34.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ESHEET),
							   dimensionsFromInches(34.0, 44.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_DL),
							   dimensionsFromMillimeters(110, 220)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_C5),
							   dimensionsFromMillimeters(162, 229)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_C3),
							   dimensionsFromMillimeters(324, 458)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_C4),
							   dimensionsFromMillimeters(229, 324)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_C6),
							   dimensionsFromMillimeters(114, 162)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_C65),
							   dimensionsFromMillimeters(114, 229)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_B4),
							   dimensionsFromMillimeters(250, 353)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_B5),
							   dimensionsFromMillimeters(176, 250)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_B6),
							   dimensionsFromMillimeters(176, 125)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_ITALY),
							   dimensionsFromMillimeters(110, 230)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_MONARCH),
							   dimensionsFromInches(3.875, 7.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_PERSONAL),
							   dimensionsFromInches(3.625, 6.5)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_FANFOLD_US),
							   dimensionsFromInches(14.875, 11.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_FANFOLD_STD_GERMAN),
							   dimensionsFromInches(8.5, 12.0)); 
	PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_FANFOLD_LGL_GERMAN),
							   dimensionsFromInches(8.5, 13.0)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ISO_B4),
							   dimensionsFromMillimeters(250, 353)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JAPANESE_POSTCARD),
							   dimensionsFromMillimeters(100, 148)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_9X11),
							   dimensionsFromInches(9.0, 11.0)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_10X11),
							   dimensionsFromInches(10.0, 11.0)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_15X11),
							   dimensionsFromInches(15.0, 11.0)); 
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_ENV_INVITE),
							   dimensionsFromMillimeters(220, 220));
    // The reserved sizes are stored with negative dimensions. samePaperSize only matches them
    // against dimensions within 1 mm of -1,-1.
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_RESERVED_48),
							   new PAN_CtlDimensions(-1.0, -1.0));
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_RESERVED_49),
							   new PAN_CtlDimensions(-1.0, -1.0));
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER_EXTRA),
							   dimensionsFromInches(9.5, 12.0));
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LEGAL_EXTRA),
							   dimensionsFromInches(9.5, 15.0));        
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_TABLOID_EXTRA),
							   dimensionsFromInches(11.69, 18.0));        
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4_EXTRA),
							   dimensionsFromInches(9.27, 12.69));   
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER_TRANSVERSE),
							   dimensionsFromInches(11.0, 8.5));   
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4_TRANSVERSE),
							   dimensionsFromMillimeters(297, 210));  
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER_EXTRA_TRANSVERSE),
							   dimensionsFromInches(12, 9.5));  
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A_PLUS),
							   dimensionsFromMillimeters(227, 356));  
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B_PLUS),
							   dimensionsFromMillimeters(305, 487));          
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER_PLUS),
							   dimensionsFromInches(8.5, 12.69));         
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4_PLUS),
							   dimensionsFromMillimeters(210, 330));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A5_TRANSVERSE),
							   dimensionsFromMillimeters(148, 210));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B5_TRANSVERSE),
							   dimensionsFromMillimeters(182, 257));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A3_EXTRA),
							   dimensionsFromMillimeters(322, 445));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A5_EXTRA),
							   dimensionsFromMillimeters(174, 235));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B5_EXTRA),
							   dimensionsFromMillimeters(201, 276));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A2),
							   dimensionsFromMillimeters(420, 594));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A3_TRANSVERSE),
							   dimensionsFromMillimeters(297, 420));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A3_EXTRA_TRANSVERSE),
							   dimensionsFromMillimeters(445, 322));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_DBL_JAPANESE_POSTCARD),
							   dimensionsFromMillimeters(200, 148));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A6),
							   dimensionsFromMillimeters(105, 148));     
    // These Japanese envelope sizes are given directly in pixels rather than converted from
    // millimetres or inches.
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_KAKU2),
							   new PAN_CtlDimensions(680.256, 941.04));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_KAKU3),
							   new PAN_CtlDimensions(612.216, 785.16));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_CHOU3),
							   new PAN_CtlDimensions(340.128, 666.072));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_CHOU4),
							   new PAN_CtlDimensions(255.096, 581.04));     
    // 792 x 612 is 11 x 8.5 in at 72 pixels per inch, given directly in pixels.
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_LETTER_ROTATED),
							   new PAN_CtlDimensions(792.0, 612.0));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A3_ROTATED),
							   dimensionsFromMillimeters(420, 297));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A4_ROTATED),
							   dimensionsFromMillimeters(297, 210));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A5_ROTATED),
							   dimensionsFromMillimeters(210, 148));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B4_JIS_ROTATED),
							   dimensionsFromMillimeters(364, 257));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B5_JIS_ROTATED),
							   dimensionsFromMillimeters(257, 182));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JAPANESE_POSTCARD_ROTATED),
							   dimensionsFromMillimeters(148, 100));     
    PAPER_DIMENSIONS_TABLE.put(
						 new Integer(PAPER_DBL_JAPANESE_POSTCARD_ROTATED),
							   dimensionsFromMillimeters(148, 200));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_A6_ROTATED),
							   dimensionsFromMillimeters(148, 105));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_KAKU2_ROTATED),
							   new PAN_CtlDimensions(941.04, 680.256));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_KAKU3_ROTATED),
							   new PAN_CtlDimensions(785.16, 612.216));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_CHOU3_ROTATED),
							   new PAN_CtlDimensions(666.072, 340.128));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_CHOU4_ROTATED),
							   new PAN_CtlDimensions(581.04, 255.096));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B6_JIS),
							   dimensionsFromMillimeters(128, 182));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_B6_JIS_ROTATED),
							   dimensionsFromMillimeters(182, 128));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_12X11),
							   dimensionsFromInches(12, 11));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_YOU4),
							   new PAN_CtlDimensions(297.576, 666.072));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_JENV_YOU4_ROTATED),
							   new PAN_CtlDimensions(666.072, 297.576));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P16K),
							   dimensionsFromMillimeters(146, 215));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P32K),
							   dimensionsFromMillimeters(97, 151));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P32KBIG),
							   dimensionsFromMillimeters(97, 151));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_1),
							   dimensionsFromMillimeters(102, 165));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_2),
							   dimensionsFromMillimeters(102, 176));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_3),
							   dimensionsFromMillimeters(125, 176));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_4),
							   dimensionsFromMillimeters(110, 208));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_5),
							   dimensionsFromMillimeters(110, 220));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_6),
							   dimensionsFromMillimeters(120, 230));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_7),
							   dimensionsFromMillimeters(160, 230));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_8),
							   dimensionsFromMillimeters(120, 309));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_9),
							   dimensionsFromMillimeters(229, 324));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_10),
							   dimensionsFromMillimeters(324, 458));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P16K_ROTATED),
							   dimensionsFromMillimeters(215, 146));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P32K_ROTATED),
							   dimensionsFromMillimeters(151, 97));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_P32KBIG_ROTATED),
							   dimensionsFromMillimeters(151, 97));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_1_ROTATED),
							   dimensionsFromMillimeters(165, 102));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_2_ROTATED),
							   dimensionsFromMillimeters(176, 102));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_3_ROTATED),
							   dimensionsFromMillimeters(176, 125));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_4_ROTATED),
							   dimensionsFromMillimeters(208, 110));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_5_ROTATED),
							   dimensionsFromMillimeters(220, 110));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_6_ROTATED),
							   dimensionsFromMillimeters(230, 120));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_7_ROTATED),
							   dimensionsFromMillimeters(230, 160));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_8_ROTATED),
							   dimensionsFromMillimeters(309, 120));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_9_ROTATED),
							   dimensionsFromMillimeters(324, 229));     
    PAPER_DIMENSIONS_TABLE.put(new Integer(PAPER_PENV_10_ROTATED),
							   dimensionsFromMillimeters(458, 324));     
  }

  /** Area to print. */
  private int m_area;
  /** Print whole file. */
  public static final int AREA_EXTENTS = 0;
  /** Print what the user sees. */
  public static final int AREA_DISPLAYED = 1;
  /** Print only what the user has selected. */
  public static final int AREA_SELECTED = 2;
  /** Print the area limits. */
  public static final int AREA_LIMITS = 3;

  /** Page orientation. */
  private int m_orientation;
  /** Portrait page orientation. */
  public static final int ORIENTATION_PORTRAIT = 0;
  /** Landscape page orientation. */
  public static final int ORIENTATION_LANDSCAPE = 1;
  /** Automatic page orientation. */
  public static final int ORIENTATION_AUTO = 2;

  /** All objects forced to black. */
  private boolean m_forceToBlack;
  
  /** Whether print file settings should be used. */
  private boolean m_useFileSettings;
  
  /**
   * This is written to and read from the profile under TempDirectory.
   */
  private String m_tempDir; 
  
  private boolean m_printSSRowHeaders = false;
  private boolean m_printSSColHeaders = false;
  
  private boolean m_limitToOneTile = false;
  
  private PAN_CtlRange m_selectedExtents = null;
  
  public static final int OFFSET_CUSTOM = 0;
  public static final int OFFSET_TOP_LEFT = 1;
  public static final int OFFSET_TOP_CENTER = 2;
  public static final int OFFSET_TOP_RIGHT = 3;	
  public static final int OFFSET_CENTER_LEFT = 4;
  public static final int OFFSET_CENTERED = 5;
  public static final int OFFSET_CENTER_RIGHT = 6;
  public static final int OFFSET_BOTTOM_LEFT = 7;
  public static final int OFFSET_BOTTOM_CENTER = 8;
  public static final int OFFSET_BOTTOM_RIGHT = 9;
  
  public static final String ENTRY_PRINT_NOTES = "PrintNotes";
  public static final String ENTRY_PRINT_ONE_NOTE_PER_PAGE =
	  "PrintOneNotePerPage";
  
  private boolean m_skipBlankPages;
  private boolean m_printNotes;
  private boolean m_printOneNotePerPage;

  /**
   * OFFSET_CUSTOM is the default. The custom point stays null until it is set directly or read
   * from a non-zero profile offset.
   */
  private int m_offsetType = OFFSET_CUSTOM;
  private PAN_CtlPoint m_customOffset = null;
  
  //profile entries for PrintOptions section
  public static final String SECTION_PRINT_OPTIONS = "PrintOptions";
  public static final String ENTRY_PO_SCALING = "Scaling"; 
  public static final String ENTRY_PO_FACTOR1 = "Factor1";
  public static final String ENTRY_PO_FACTOR2 = "Factor2";
  public static final String ENTRY_PO_UNITS = "Units";
  public static final String ENTRY_PO_SCALE = "Scale";
  public static final String ENTRY_PO_PAGES = "Pages";
  public static final String ENTRY_PO_FROMPAGE = "FromPage";
  public static final String ENTRY_PO_TOPAGE = "ToPage";
  public static final String ENTRY_PO_COPIES = "Copies";
  public static final String ENTRY_PO_PRINTERNAME = "PrinterName";
  public static final String ENTRY_PO_PAPERSIZE = "Paper size";
  public static final String ENTRY_PO_AREA = "Area";
  public static final String ENTRY_PO_ORIENTATION = "Orientation";
  public static final String ENTRY_PO_FORCETOBLACK = "ForceToBlack";
  public static final String ENTRY_PO_TEMPDIR = "TempDirectory";
  public static final String ENTRY_PO_USEFILESETTINGS = "UseFileSettings";
  public static final String ENTRY_PO_SSROW = "SSNoPrintRowHeaders";
  public static final String ENTRY_PO_SSCOL = "SSNoPrintColHeaders";  
  public static final String ENTRY_PO_LIMIT1PAGE = "LimitToOnePrinterPage";
  public static final String ENTRY_PO_OFFSETTYPE = "OffsetType";
  public static final String ENTRY_PO_CUSTOM_OFFSET_X = "CustomOffsetX";
  public static final String ENTRY_PO_CUSTOM_OFFSET_Y = "CustomOffsetY";
  public static final String ENTRY_PO_THICKNESSSCALE = "ThicknessScale";  
  public static final String ENTRY_PO_THICKNESSSCALEUNITS = 
                              						    "ThicknessScaleUnits";
  public static final String ENTRY_PO_PAPERLENGTH = "Paper Length";  
  public static final String ENTRY_PO_PAPERWIDTH = "Paper Width";  
  public static final String ENTRY_PO_PAPERNAME = "Paper Name";  
  public static final String ENTRY_SKIP_BLANK_PAGES = "SkipBlankPages";

  /**
   * Profile entry for the tile set limit used when printing.
   */
  public static final String ENTRY_PO_TILELIMIT = "TILELIMIT";

  /**
   * The default value for the tile limit profile entry.
   */
  public static int DEFAULT_TILE_LIMIT = -32;

  /** Class constructor. */
  public PrintOptions() {
	m_scaling = SCALING_FIT;
	m_factor1 = 1.0;
	m_factor2 = 1.0;
	m_units = UNITS_INCH;
	m_scale = 100.0;
	m_pages = PAGES_CURRENT;
	m_fromPage = 1;
	m_toPage = 1;
	m_contents = CONTENTS_ALL;
	m_fromContent = 1;
	m_toContent = 1;
	m_copies = 1;
	m_printer = "";
	m_paperSize = PAPER_LETTER;
	// Negative dimensions mark the paper as not custom, so getPaperDimensions falls through to the
	// predefined table.
	m_paperDimensions = new PAN_CtlDimensions(-1.0,
											  -1.0);
	m_area = AREA_EXTENTS;
	m_orientation = ORIENTATION_AUTO;
	m_forceToBlack = false;
   	m_useFileSettings = false;
   	m_tempDir = "";
   	m_skipBlankPages = false;
   	m_printNotes = false;
   	m_printOneNotePerPage = false;
   	m_printSSRowHeaders = false;
   	m_printSSColHeaders = false;

   	// The shared static table is filled lazily by the first no-argument construction. Calling
   	// getPaperSizeDimensions or getPaperSizeByDimensions before any such construction sees an
   	// empty table, returning null and CUSTOM_PAPER_SIZE respectively. The check is not
   	// synchronized, so concurrent first constructions may both run initPaperDimensions. Those puts
   	// write the same key and value pairs.
   	if (PAPER_DIMENSIONS_TABLE.isEmpty()) {
	  initPaperDimensions(); 
   	}
  }

  /**
   * @param printOptions an existing object whose values will be copied 
   * 					 into the new object.
   */
  public PrintOptions(final PrintOptions printOptions) {
  	m_scaling = printOptions.getScaling();
  	m_factor1 = printOptions.getFactor1();
  	m_factor2 = printOptions.getFactor2();
  	m_units = printOptions.getUnits();
  	m_scale = printOptions.getScale();
  	m_pages = printOptions.getPages();
  	m_fromPage = printOptions.getFromPage();
  	m_toPage = printOptions.getToPage();
  	m_contents = printOptions.getContents();
  	m_fromContent  = printOptions.getFromContent();
  	m_toContent  = printOptions.getToContent();
  	m_copies  = printOptions.getCopies();
  	m_printer  = printOptions.m_printer;
  	m_paperSize  = printOptions.m_paperSize;
  	// The dimensions and the custom offset are copied into new objects so that later edits to
  	// either instance do not affect the other. The selected extents range is shared by reference.
  	m_paperDimensions = new PAN_CtlDimensions(
  						   printOptions.m_paperDimensions); 
  	m_paperName = printOptions.m_paperName; 
  	m_area  = printOptions.getArea();
  	m_orientation  = printOptions.getOrientation();
  	m_forceToBlack  = printOptions.isForceToBlack();
  	m_useFileSettings = printOptions.isUseFileSettings();
  	m_tempDir = printOptions.getTempDir();
  	m_printSSRowHeaders = printOptions.printSSRowHeaders();
  	m_printSSColHeaders = printOptions.printSSColHeaders();
  	m_limitToOneTile = printOptions.isLimitedToOneTile();
  	m_selectedExtents = printOptions.getSelectedArea();
  	m_offsetType = printOptions.getOffsetType();
  	// This copy relies on PAN_CtlPoint's copy constructor accepting the source's custom offset,
  	// which is null in an object built by the no-argument constructor.
  	m_customOffset = new PAN_CtlPoint(printOptions.getCustomOffset());
   	m_skipBlankPages = printOptions.isSkipBlankPages();	
   	m_printNotes = printOptions.isPrintNotes();
   	m_printOneNotePerPage = printOptions.isPrintOneNotePerPage();   	 	
  }
 
 
   /**
   * Gets the value of the scaling field.
   *
   * @return integer    
   */
  public int getScaling() {
	return m_scaling;
  }

  /**
  * Sets the value of the scaling field.
  *
  * @param scaling 
  */
 public void setScaling(int scaling) {
   m_scaling = scaling;
 }

  /**
   * Gets the value of the factor1 field.
   *
   * @return double    
   */
  public double getFactor1() {
	return m_factor1;
  }

  /**
  * Sets the value of the factor1 field.
  *
  * @param factor1
  */
 public void setFactor1( double factor1) {
   m_factor1 = factor1;
 }

  /**
   * Gets the value of the factor2 field.
   *
   * @return double    
   */
  public double getFactor2() {
	return m_factor2;
  }

  /**
  * Sets the value of the factor2 field.
  *
  * @param factor2 
  */
 public void setFactor2( double factor2) {
   m_factor2 = factor2;
 }

  /**
   * Gets the value of the units field.
   *
   * @return integer    
   */
  public int getUnits() {
	return m_units;
  }

  /**
  * Sets the value of the units field.
  *
  * @param units 
  */
 public void setUnits(int units) {
   m_units = units;
 }

  /**
   * Gets the value of the scale field.
   *
   * @return double    
   */
  public double getScale() {
	return m_scale;
  }

  /**
  * Sets the value of the scale field.
  *
  * @param scale
  */
 public void setScale( double scale) {
   m_scale = scale;
 }

  /**
   * Gets the value of the pages field.
   *
   * @return integer    
   */
  public int getPages() {
	return m_pages;
  }

  /**
  * Sets the value of the pages field.
  *
  * @param pages 
  */
 public void setPages(int pages) {
   m_pages = pages;
 }

  /**
   * Gets the value of the fromPage field.
   *
   * @return integer    
   */
  public int getFromPage() {
	return m_fromPage;
  }

  /**
  * Sets the value of the fromPage field.
  *
  * @param fromPage
  */
 public void setFromPage( int fromPage) {
   m_fromPage = fromPage;
 }

  /**
   * Gets the value of the toPage field.
   *
   * @return integer    
   */
  public int getToPage() {
	return m_toPage;
  }

  /**
  * Sets the value of the toPage field.
  *
  * @param toPage
  */
 public void setToPage( int toPage) {
   m_toPage = toPage;
 }

  /**
   * Gets the value of the contents field.
   *
   * @return integer    
   */
  public int getContents() {
	return m_contents;
  }

  /**
  * Sets the value of the contents field.
  *
  * @param contents
  */
 public void setContents(int contents) {
   m_contents = contents;
 }

  /**
   * Gets the value of the fromContent field.
   *
   * @return integer    
   */
  public int getFromContent() {
	return m_fromContent;
  }

  /**
  * Sets the value of the fromContent field.
  *
  * @param fromContent
  */
 public void setFromContent( int fromContent) {
   m_fromContent = fromContent;
 }

  /**
   * Gets the value of the toContent field.
   *
   * @return integer    
   */
  public int getToContent() {
	return m_toContent;
  }

  /**
  * Sets the value of the toContent field.
  *
  * @param toContent
  */
 public void setToContent( int toContent) {
   m_toContent = toContent;
 }

  /**
   * Gets the value of the copies field.
   *
   * @return integer    
   */
  public int getCopies() {
	return m_copies;
  }

  /**
  * Sets the value of the copies field.
  *
  * @param copies
  */
 public void setCopies( int copies) {
   m_copies = copies;
 }

  /**
   * Gets the value of the printer field.
   *
   * @return String
   */
  public String getPrinter() {
	return m_printer;
  }

  /**
  * Sets the value of the printer field.
  *
  * @param printer
  */
 public void setPrinter(String printer) {
   m_printer = printer;
 }

  /**
   * Gets the value of the paperSize field.
   *
   * @return int    
   */
  public int getPaperSize() {
	return m_paperSize;
  }

  /**
  * Sets the value of the paperSize field.
  *
  * @param paperSize
  */
 public void setPaperSize(int paperSize) {
   m_paperSize = paperSize;
 }
 
  /**
   * Sets the paper size, dimensions and optional name for the print
   * job.
   * 
   * @param paperSize the paper size to designate a standard paper size. If
   *                  the internal paper size database does not contain a 
   *                  size entry with this index, then the next two 
   *                  parameters should provide the paper size information.
   * @param dimensions the paper dimensions (in points) to define the  
   *                   paper size. This value can be undefined if the
   *                   paper size designates a paper size known to the 
   *                   internal paper size database.
   * @param name the optional descriptive name for the paper size.
   * 			 
   */
  public void setPaper(final int paperSize,final PAN_CtlDimensions dimensions,
			 		   final String name) {
	m_paperSize = paperSize;
	// The dimensions are copied into a new object, so the caller's instance can be changed
	// afterwards without affecting these options.
	m_paperDimensions = new PAN_CtlDimensions(dimensions);
	m_paperName = name;
  }

  /**
   * Gets the name of the paper size.
   * @return String
   */
  public final String getPaperSizeString() {
	// A null or blank custom name falls back to the table description for indices 1 up to the
	// array length minus one. Otherwise, when both custom dimensions are positive, it falls back
	// to a size built from them. CUSTOM_PAPER_SIZE (-1) and 0 never index PAPER_DESCRIPTIONS. The
	// method returns null only when no name, no valid index and no positive dimensions are
	// present.
	if (null == m_paperName || m_paperName.trim().equals("")) {
  	  if (m_paperSize > 0 && m_paperSize < PAPER_DESCRIPTIONS.length) {
	    return PAPER_DESCRIPTIONS[m_paperSize]; 		
	  } else if (m_paperDimensions.getWidth() > 0 &&
	  	 		 m_paperDimensions.getHeight() > 0) {
	    // Custom dimensions are held in screen pixels at 72 per inch, so dividing by
	    // SCREEN_RESOLUTION gives inches. For example, 612 x 792 pixels formats as 8.50 x 11.00
	    // in.
	    return Util.formatDouble(m_paperDimensions.getWidth() / SCREEN_RESOLUTION,
	  				   	     4, 2) + " x " +
		       Util.formatDouble(m_paperDimensions.getHeight() /
								 SCREEN_RESOLUTION, 4, 2) + " in";
	  }
	  return null;
	} 
	return m_paperName;
  }
   
  /**
   * Gets the dimensions of the paper(custom or predefined) 
   * in screen pixels.
   * 
   * @return PAN_CtlDimensions
   */
  public PAN_CtlDimensions getPaperDimensions() {
	// Positive custom dimensions always win over the predefined paper size index. The constructor
	// sets the dimensions to -1,-1 so that the table lookup is used by default.
	if (m_paperDimensions.getWidth() > 0 &&
	  	m_paperDimensions.getHeight() > 0) 
	  	return m_paperDimensions;

	PAN_CtlDimensions dimensions = 
	  			 (PAN_CtlDimensions)PAPER_DIMENSIONS_TABLE.get(
	  				     new Integer(m_paperSize));
	// An index that is not in the table, such as CUSTOM_PAPER_SIZE with no usable custom
	// dimensions, is reset to PAPER_LETTER. This getter therefore changes m_paperSize as a side
	// effect.
	if (null == dimensions) {
	  m_paperSize = PAPER_LETTER;
	  // This lookup only finds Letter once the table has been filled, which the no-argument
	  // constructor does on first use.
	  dimensions = (PAN_CtlDimensions)PAPER_DIMENSIONS_TABLE.get(
	  				     new Integer(m_paperSize));
	}  
	return dimensions;
  }
  
  /**
   * Gets the dimensions of the paper identified by the passed
   * paper size. If the supplied paper size is invalid, this method
   * returns null.
   * @param paperSize integer index correspond to the predefined 
   * 				  paper sizes.
   * @return PAN_CtlDimensions
   */
  public static PAN_CtlDimensions getPaperSizeDimensions(
		  									final int paperSize) {
	return (PAN_CtlDimensions)PAPER_DIMENSIONS_TABLE.get(
			 						 new Integer(paperSize));
  }
  
  /**
   * Sets the dimensions of the paper in screen pixels. These
   * dimensions are distinct from the dimensions of the current 
   * paper size.
   * @param dimensions PAN_CtlDimensions object
   */
  public void setPaperDimensions(final PAN_CtlDimensions dimensions) {
  	// The passed value is copied. Positive width and height make these dimensions override the
  	// predefined paper size in getPaperDimensions.
  	m_paperDimensions = new PAN_CtlDimensions(dimensions);
  }
  
  /** 
   * Checks whether two paper size dimensions represent the same paper
   * size and returns true, otherwise false.
   * @param dim1 a dimension
   * @param dim2 another dimension
   * @return true if considered the same paper size, otherwise false
   */
  public static boolean samePaperSize(final PAN_CtlDimensions dim1,
								final PAN_CtlDimensions dim2) {
	// The comparison is absolute per axis and does not allow for rotation. For example, 792 x 612
	// only matches entries stored as width 792 and height 612.
	double wDiff = Math.abs(dim1.getWidth() - dim2.getWidth());
	double hDiff = Math.abs(dim1.getHeight() - dim2.getHeight());
	// The tolerance is 72 / 25.4 pixels, which is one millimetre at 72 pixels per inch. Both the
	// width and the height must differ by less than this, so swapped landscape dimensions do not
	// match the portrait entry.
	double MINDIFF = 2.8346456692913384; // About 1 mm
	if (wDiff < MINDIFF && hDiff < MINDIFF) return true;
	return false;
  }
  
  /**
   * If the passed dimensions define a known paper size, then it
   * is returned, otherwise, the custom paper size index is 
   * returned.
   * @param dimensions custom paper dimensions
   * @return integer
   */
  public static int getPaperSizeByDimensions(final PAN_CtlDimensions dimensions) {
	// The result stays CUSTOM_PAPER_SIZE (-1) when no table entry is within about 1 mm in both
	// axes.
	int paperSize = CUSTOM_PAPER_SIZE;
	for (Map.Entry<Integer,PAN_CtlDimensions> entry :
			(Set<Map.Entry<Integer,PAN_CtlDimensions>>) PAPER_DIMENSIONS_TABLE.entrySet()) 
	{
	  // Hashtable iteration order is not defined. When several entries lie within the tolerance,
	  // for example A4 and A4 Small, which of them is returned is not fixed.
	  if (samePaperSize(entry.getValue(), dimensions)) {
		paperSize = entry.getKey();
	    // Letter Small and Note share Letter's 8.5 x 11 in size. They are mapped to PAPER_LETTER
	    // so that a match on those dimensions reports plain Letter.
	    if (paperSize == PAPER_LETTERSMALL ||
			paperSize == PAPER_NOTE) {
		  paperSize = PAPER_LETTER;
		}
		break;
	  }
	}
	return paperSize;
  }

  /**
   * Gets the value of the area field.
   *
   * @return integer    
   */
  public int getArea() {
	return m_area;
  }

  /**
  * Sets the value of the area field.
  *
  * @param area 
  */
 public void setArea(int area) {
   m_area = area;
 }

  /**
   * Gets the value of the orientation field.
   *
   * @return integer    
   */
  public int getOrientation() {
	return m_orientation;
  }

  /**
  * Sets the value of the orientation field.
  *
  * @param orientation
  */
 public void setOrientation(int orientation) {
   m_orientation = orientation;
 }

 /**
  * Gets the value of the forceToBlack field.
  * @return boolean
  */
  public boolean isForceToBlack() {
    return m_forceToBlack;
  }

  /**
   * Sets the value of the forceToBlack field.
  * @param forceToBlack
  */
  public void setForceToBlack(boolean forceToBlack) {
	m_forceToBlack = forceToBlack; 
  }
  
  /**
   * Not used.
   * @return boolean
   */
  public boolean isHighResolution() {
	// This always returns false. The matching setter ignores its argument.
	return false;
  }
  
  public void setHighResolution(boolean highResolution) {
  }

  /**
   * Not used.
   * @return boolean
   */
  public boolean isSendPageAsImage() {
	return false;
  }

  /**
   * Not used.
   * @param sendPageAsImage
   */
  public void setSendPageAsImage(boolean sendPageAsImage) {
  }
    
/**
 * Gets the useFileSettings field.
 * @return boolean
 */
  public boolean isUseFileSettings() {
	return m_useFileSettings;
  }

/**
 * Sets the useFileSettings field.
 */
 public void setUseFileSettings(boolean bUse) {
   m_useFileSettings = bUse;
 }
 
 /** 
  * Gets the temp dir string.
  * @return a String giving the temp dir
  */
  public String getTempDir() {
	return m_tempDir; 
  }
  
 /**
  * Sets the temp dir string.
  * @param tempDir a String giving the temp dir
  */
  public void setTempDir(final String tempDir) {
	m_tempDir = tempDir; 
  }
  
  public void setLimitedToOneTile(boolean limitToOneTile) {
	m_limitToOneTile = limitToOneTile; 
  }
  
  public boolean isLimitedToOneTile() {
	return m_limitToOneTile; 
  }
  
  public boolean printSSRowHeaders() {
	return m_printSSRowHeaders; 
  }
  
  public void setPrintSSRowHeaders(boolean printRowHeaders) {
	m_printSSRowHeaders = printRowHeaders; 
  }
  
  public boolean printSSColHeaders() {
	return m_printSSColHeaders; 
  }
  
  public void setPrintSSColHeaders(boolean printColHeaders) {
	m_printSSColHeaders = printColHeaders; 
  }

  public PAN_CtlRange getSelectedArea() {
	return m_selectedExtents;
  }
  
  public void setSelectedArea(PAN_CtlRange range) {
	m_selectedExtents = range;
  }

  public int getOffsetType() {
	return m_offsetType;
  }
  
  public void setOffsetType(int offsetType) {
	m_offsetType = offsetType;
  }
  
  public PAN_CtlPoint getCustomOffset() {
	return m_customOffset;
  }
  
  public void setCustomOffset(PAN_CtlPoint offset) {
	m_customOffset = offset;
  }
  
  public boolean isPrintNotes() {
	return m_printNotes;
  }

  public void setSkipBlankPages(boolean skipBlankPages) {
	m_skipBlankPages = skipBlankPages;
  }

  /**
   * Gets the skipBlankPages field.
   * @return boolean
   */
  public boolean isSkipBlankPages() {
	return m_skipBlankPages;
  }

  public void setPrintNotes(boolean printNotes) {
	m_printNotes = printNotes;
  }
  
  public boolean isPrintOneNotePerPage() {
	return m_printOneNotePerPage;
  }

  public void setPrintOneNotePerPage(boolean b) {
	m_printOneNotePerPage = b;
  }
  
 /**
  * Sets this object's fields from the passed profile.
  * @param profile
  */
  public void setProfile(Profile profile) {
	m_scaling = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_SCALING,m_scaling);
	m_factor1 = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_FACTOR1,m_factor1);
	m_factor2 = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_FACTOR2,m_factor2);
	m_units = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_UNITS,m_units);
	m_scale = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_SCALE,m_scale);
	m_pages = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_PAGES,m_pages);
	m_fromPage = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_FROMPAGE,m_fromPage);
	m_toPage = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_TOPAGE,m_toPage);
	m_copies = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_COPIES,m_copies);
	m_printer  = profile.getString(SECTION_PRINT_OPTIONS,ENTRY_PO_PRINTERNAME,m_printer);
	// Unlike the other entries, a missing paper size does not keep the current value. It becomes
	// CUSTOM_PAPER_SIZE, which leaves the lookup to the paper width and length read below.
	m_paperSize  = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERSIZE,CUSTOM_PAPER_SIZE);
	m_area =profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_AREA,m_area);
	m_orientation  = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_ORIENTATION,m_orientation);			
	m_forceToBlack  = profile.getBoolean(SECTION_PRINT_OPTIONS,ENTRY_PO_FORCETOBLACK,m_forceToBlack);
	m_useFileSettings =  profile.getBoolean(SECTION_PRINT_OPTIONS,ENTRY_PO_USEFILESETTINGS,m_useFileSettings);
	m_tempDir = profile.getString(SECTION_PRINT_OPTIONS,ENTRY_PO_TEMPDIR,m_tempDir);
	m_printSSRowHeaders = profile.getBoolean(SECTION_PRINT_OPTIONS,ENTRY_PO_SSROW,m_printSSRowHeaders);
	m_printSSColHeaders = profile.getBoolean(SECTION_PRINT_OPTIONS,ENTRY_PO_SSCOL,m_printSSColHeaders);		 
	m_limitToOneTile = profile.getBoolean(SECTION_PRINT_OPTIONS,ENTRY_PO_LIMIT1PAGE,m_limitToOneTile);
	m_offsetType = profile.getInteger(SECTION_PRINT_OPTIONS,ENTRY_PO_OFFSETTYPE,m_offsetType);
	double x_offset = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_CUSTOM_OFFSET_X,0D);
	double y_offset = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_CUSTOM_OFFSET_Y,0D);
	// An offset of exactly 0,0 is treated as absent. In that case any existing custom offset is
	// kept unchanged rather than being reset to the origin.
	if (x_offset != 0D || y_offset != 0D) {
	  if (null == m_customOffset)
		m_customOffset = new PAN_CtlPoint();
	  m_customOffset.setPoint(x_offset, y_offset);
	}
	// paper dimensions
	double dim2 = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERLENGTH,-1D);
	double dim1 = profile.getDouble(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERWIDTH, -1D);
	// Missing width or length entries yield -1, which marks the dimensions as not custom.
	// getPaperDimensions then uses the table entry for m_paperSize.
	m_paperDimensions = new  PAN_CtlDimensions(dim1,dim2);
	m_paperName = profile.getString(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERNAME,"");
	// The skip-blank-pages and note flags default to false when missing rather than keeping their
	// current values.
	m_skipBlankPages  = profile.getBoolean(
		SECTION_PRINT_OPTIONS, ENTRY_SKIP_BLANK_PAGES,false);
	m_printNotes = profile.getBoolean(SECTION_PRINT_OPTIONS, 
		ENTRY_PRINT_NOTES, false);
	m_printOneNotePerPage = profile.getBoolean(SECTION_PRINT_OPTIONS, 
		ENTRY_PRINT_ONE_NOTE_PER_PAGE, false);	  
  }
   
  /**
   * Returns an array of the profile entries
   */
  public WIN_INIENTRY[] getProfile() {
	// The array size must equal the number of entries written below. Adding an entry without
	// enlarging it throws ArrayIndexOutOfBoundsException.
	WIN_INIENTRY[] entries = new WIN_INIENTRY[28];  
	entries[0] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_SCALING,Integer.toString(m_scaling));
	entries[1] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_FACTOR1,Profile.formatDouble(m_factor1));
	entries[2] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_FACTOR2,Profile.formatDouble(m_factor2));
	entries[3] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_UNITS,Integer.toString(m_units));
	entries[4] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_SCALE,Profile.formatDouble(m_scale));
	entries[5] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PAGES,Integer.toString(m_pages));
	entries[6] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_FROMPAGE,Integer.toString(m_fromPage));
	entries[7] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_TOPAGE,Integer.toString(m_toPage));
	entries[8] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_COPIES,Integer.toString(m_copies));
	entries[9] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_AREA,Integer.toString(m_area));
	entries[10] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_FORCETOBLACK,(m_forceToBlack)? "1":"0");
	// A null temp directory is written as an empty string. The printer name and paper name are
	// passed through as they are.
	entries[11] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_TEMPDIR,m_tempDir != null ? m_tempDir : "");
	entries[12] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_ORIENTATION,Integer.toString(m_orientation));
	entries[13] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PRINTERNAME,m_printer);
	entries[14] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERSIZE,Integer.toString(m_paperSize));
	entries[15]= new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_USEFILESETTINGS,(m_useFileSettings)? "1":"0");
	entries[16]= new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_SSROW,(m_printSSRowHeaders)? "1":"0"); 
	entries[17]= new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_SSCOL,(m_printSSColHeaders)? "1":"0");    
	entries[18] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_LIMIT1PAGE,(m_limitToOneTile)? "1":"0");
	entries[19] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_OFFSETTYPE,Integer.toString(m_offsetType));
	// A missing custom offset is written as 0,0, which setProfile treats as no offset.
	double x_offset = 0D;
	double y_offset =0D;
	if (null != m_customOffset) {
	  x_offset = m_customOffset.x;
	  y_offset = m_customOffset.y;
	}
	entries[20] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_CUSTOM_OFFSET_X,Profile.formatDouble(x_offset));
	entries[21] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_CUSTOM_OFFSET_Y,Profile.formatDouble(y_offset));
	// Height is written under the "Paper Length" key and width under "Paper Width", matching the
	// order in which setProfile reads them back.
	entries[22] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERLENGTH,Profile.formatDouble(m_paperDimensions.getHeight()));
	entries[23] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERWIDTH,Profile.formatDouble(m_paperDimensions.getWidth()));
	entries[24] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PO_PAPERNAME,m_paperName);
	entries[25] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PRINT_NOTES,m_printNotes);
	entries[26] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_PRINT_ONE_NOTE_PER_PAGE,m_printOneNotePerPage);
	entries[27] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS,ENTRY_SKIP_BLANK_PAGES,m_skipBlankPages);

	return entries;
  }

  /**
   * @return java.lang.String
   */
  public String toString() {
  	// This output covers only part of the fields. Contents, paper dimensions, paper name, offsets,
  	// tile limit and the note flags are not included.
  	return "scale = " + m_scaling
			+ " factor = " + m_factor1 + " / " + m_factor2
			+ " units = " + m_units
   			+ " scale = " + m_scale
   			+ " #pages " + m_pages
   			+ " from  " + m_fromPage + " to " + m_toPage
   			+ " printer : " + m_printer 
  			+ " #copies = " + m_copies
  			+ " papersize = " + m_paperSize
  			+ " area = " + m_area
  			+ " orientation = " + m_orientation
  			+ " force black = " + m_forceToBlack
  			+ " use print file settings " + m_useFileSettings
  			+ " temp dir = " + m_tempDir
  			+ " offset type = " + m_offsetType
  			+"print Spreadsheet Row Headers = "+ m_printSSRowHeaders
  			+"print Spreadsheet Column Headers = "+ m_printSSColHeaders;
  }
}
