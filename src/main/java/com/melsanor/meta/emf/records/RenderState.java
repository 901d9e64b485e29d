/*
 * Provides the shared base for metafile records that carry rendering geometry and an optional
 * device-independent bitmap. The constructor takes the bounds rectangle and a second rectangle,
 * later reused by scaleTransform, from the RecordState2 it is given. Subclass load code then calls
 * the protected readers in the order of its own record layout, and these readers fill the fields
 * that the getters, fillFrame and the transform helpers report. readBitmapHeader has to run before
 * readBitmap, because readBitmap decides whether there is anything to read, how far to skip and
 * where the bits start only from the four values readBitmapHeader stored. The static name helpers
 * turn raster operation codes and DIB colour usage values into printable text for debug output.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 * The class supports records which use rendering.
 */
public abstract class RenderState extends EmfRecord {

    /**
     * Colour usage values recognised by dibColorUsageName; 0, 1 and 2 are mapped to their names
     * and any other value to a generic text.
     */
    final static int DIB_RGB_COLORS = 0;
    final static int DIB_PAL_COLORS = 1;
    final static int DIB_PAL_MONO = 2;

    /**
     * Raster operation codes.
     */
    public static final int ROP_BLACKNESS = 0x0 ; // Common = 0
    /**
     * Each ROP_ constant below is the one-byte code a record holds, and together they run without
     * gaps from 0x00 to 0xFF, so ropName has a case for every value in that range.
     */
    public static final int ROP_DPSOON = 0x1 ; // Common = DPSoon
    public static final int ROP_DPSONA = 0x2 ; // Common = DPSona
    public static final int ROP_PSON = 0x3 ; // Common = PSon
    public static final int ROP_SDPONA = 0x4 ; // Common = SDPona
    public static final int ROP_DPON = 0x5 ; // Common = DPon
    public static final int ROP_PDSXNON = 0x6 ; // Common = PDSxnon
    public static final int ROP_PDSAON = 0x7 ; // Common = PDSaon
    public static final int ROP_SDPNAA = 0x8 ; // Common = SDPnaa
    public static final int ROP_PDSXON = 0x9 ; // Common = PDSxon
    public static final int ROP_DPNA = 0xA ; // Common = DPna
    public static final int ROP_PSDNAON = 0xB ; // Common = PSDnaon
    public static final int ROP_SPNA = 0xC ; // Common = SPna
    public static final int ROP_PDSNAON = 0xD ; // Common = PDSnaon
    public static final int ROP_PDSONON = 0xE ; // Common = PDSonon
    public static final int ROP_PN = 0xF ; // Common = Pn
    public static final int ROP_PDSONA = 0x10; // Common = PDSona
    public static final int ROP_NOTSRCERASE = 0x11; // Common = DSon
    public static final int ROP_SDPXNON = 0x12; // Common = SDPxnon
    public static final int ROP_SDPAON = 0x13; // Common = SDPaon
    public static final int ROP_DPSXNON = 0x14; // Common = DPSxnon
    public static final int ROP_DPSAON = 0x15; // Common = DPSaon
    public static final int ROP_PSDPSANAXX = 0x16; // Common = PSDPSanaxx
    public static final int ROP_SSPXDSXAXN = 0x17; // Common = SSPxDSxaxn
    public static final int ROP_SPXPDXA = 0x18; // Common = SPxPDxa
    public static final int ROP_SDPSANAXN = 0x19; // Common = SDPSanaxn
    public static final int ROP_PDSPAOX = 0x1A; // Common = PDSPaox
    public static final int ROP_SDPSXAXN = 0x1B; // Common = SDPSxaxn
    public static final int ROP_PSDPAOX = 0x1C; // Common = PSDPaox
    public static final int ROP_DSPDXAXN = 0x1D; // Common = DSPDxaxn
    public static final int ROP_PDSOX = 0x1E; // Common = PDSox
    public static final int ROP_PDSOAN = 0x1F; // Common = PDSoan
    public static final int ROP_DPSNAA = 0x20; // Common = DPSnaa
    public static final int ROP_SDPXON = 0x21; // Common = SDPxon
    public static final int ROP_DSNA = 0x22; // Common = DSna
    public static final int ROP_SPDNAON = 0x23; // Common = SPDnaon
    public static final int ROP_SPXDSXA = 0x24; // Common = SPxDSxa
    public static final int ROP_PDSPANAXN = 0x25; // Common = PDSPanaxn
    public static final int ROP_SDPSAOX = 0x26; // Common = SDPSaox
    public static final int ROP_SDPSXNOX = 0x27; // Common = SDPSxnox
    public static final int ROP_DPSXA = 0x28; // Common = DPSxa
    public static final int ROP_PSDPSAOXXN = 0x29; // Common = PSDPSaoxxn
    public static final int ROP_DPSANA = 0x2A; // Common = DPSana
    public static final int ROP_SSPXPDXAXN = 0x2B; // Common = SSPxPDxaxn
    public static final int ROP_SPDSOAX = 0x2C; // Common = SPDSoax
    public static final int ROP_PSDNOX = 0x2D; // Common = PSDnox
    public static final int ROP_PSDPXOX = 0x2E; // Common = PSDPxox
    public static final int ROP_PSDNOAN = 0x2F; // Common = PSDnoan
    public static final int ROP_PSNA = 0x30; // Common = PSna
    public static final int ROP_SDPNAON = 0x31; // Common = SDPnaon
    public static final int ROP_SDPSOOX = 0x32; // Common = SDPSoox
    public static final int ROP_NOTSRCCOPY = 0x33; // Common = Sn
    public static final int ROP_SPDSAOX = 0x34; // Common = SPDSaox
    public static final int ROP_SPDSXNOX = 0x35; // Common = SPDSxnox
    public static final int ROP_SDPOX = 0x36; // Common = SDPox
    public static final int ROP_SDPOAN = 0x37; // Common = SDPoan
    public static final int ROP_PSDPOAX = 0x38; // Common = PSDPoax
    public static final int ROP_SPDNOX = 0x39; // Common = SPDnox
    public static final int ROP_SPDSXOX = 0x3A; // Common = SPDSxox
    public static final int ROP_SPDNOAN = 0x3B; // Common = SPDnoan
    public static final int ROP_PSX = 0x3C; // Common = PSx
    public static final int ROP_SPDSONOX = 0x3D; // Common = SPDSonox
    public static final int ROP_SPDSNAOX = 0x3E; // Common = SPDSnaox
    public static final int ROP_PSAN = 0x3F; // Common = PSan
    public static final int ROP_PSDNAA = 0x40; // Common = PSDnaa
    public static final int ROP_DPSXON = 0x41; // Common = DPSxon
    public static final int ROP_SDXPDXA = 0x42; // Common = SDxPDxa
    public static final int ROP_SPDSANAXN = 0x43; // Common = SPDSanaxn
    public static final int ROP_SRCERASE = 0x44; // Common = SDna
    public static final int ROP_DPSNAON = 0x45; // Common = DPSnaon
    public static final int ROP_DSPDAOX = 0x46; // Common = DSPDaox
    public static final int ROP_PSDPXAXN = 0x47; // Common = PSDPxaxn
    public static final int ROP_SDPXA = 0x48; // Common = SDPxa
    public static final int ROP_PDSPDAOXXN = 0x49; // Common = PDSPDaoxxn
    public static final int ROP_DPSDOAX = 0x4A; // Common = DPSDoax
    public static final int ROP_PDSNOX = 0x4B; // Common = PDSnox
    public static final int ROP_SDPANA = 0x4C; // Common = SDPana
    public static final int ROP_SSPXDSXOXN = 0x4D; // Common = SSPxDSxoxn
    public static final int ROP_PDSPXOX = 0x4E; // Common = PDSPxox
    public static final int ROP_PDSNOAN = 0x4F; // Common = PDSnoan
    public static final int ROP_PDNA = 0x50; // Common = PDna
    public static final int ROP_DSPNAON = 0x51; // Common = DSPnaon
    public static final int ROP_DPSDAOX = 0x52; // Common = DPSDaox
    public static final int ROP_SPDSXAXN = 0x53; // Common = SPDSxaxn
    public static final int ROP_DPSONON = 0x54; // Common = DPSonon
    public static final int ROP_DSTINVERT = 0x55; // Common = Dn
    public static final int ROP_DPSOX = 0x56; // Common = DPSox
    public static final int ROP_DPSOAN = 0x57; // Common = DPSoan
    public static final int ROP_PDSPOAX = 0x58; // Common = PDSPoax
    public static final int ROP_DPSNOX = 0x59; // Common = DPSnox
    public static final int ROP_PATINVERT = 0x5A; // Common = DPx
    public static final int ROP_DPSDONOX = 0x5B; // Common = DPSDonox
    public static final int ROP_DPSDXOX = 0x5C; // Common = DPSDxox
    public static final int ROP_DPSNOAN = 0x5D; // Common = DPSnoan
    public static final int ROP_DPSDNAOX = 0x5E; // Common = DPSDnaox
    public static final int ROP_DPAN = 0x5F; // Common = DPan
    public static final int ROP_PDSXA = 0x60; // Common = PDSxa
    public static final int ROP_DSPDSAOXXN = 0x61; // Common = DSPDSaoxxn
    public static final int ROP_DSPDOAX = 0x62; // Common = DSPDoax
    public static final int ROP_SDPNOX = 0x63; // Common = SDPnox
    public static final int ROP_SDPSOAX = 0x64; // Common = SDPSoax
    public static final int ROP_DSPNOX = 0x65; // Common = DSPnox
    public static final int ROP_SRCINVERT = 0x66; // Common = DSx
    public static final int ROP_SDPSONOX = 0x67; // Common = SDPSonox
    public static final int ROP_DSPDSONOXXN = 0x68; // Common = DSPDSonoxxn
    public static final int ROP_PDSXXN = 0x69; // Common = PDSxxn
    public static final int ROP_DPSAX = 0x6A; // Common = DPSax
    public static final int ROP_PSDPSOAXXN = 0x6B; // Common = PSDPSoaxxn
    public static final int ROP_SDPAX = 0x6C; // Common = SDPax
    public static final int ROP_PDSPDOAXXN = 0x6D; // Common = PDSPDoaxxn
    public static final int ROP_SDPSNOAX = 0x6E; // Common = SDPSnoax
    public static final int ROP_PDXNAN = 0x6F; // Common = PDXnan
    public static final int ROP_PDSANA = 0x70; // Common = PDSana
    public static final int ROP_SSDXPDXAXN = 0x71; // Common = SSDxPDxaxn
    public static final int ROP_SDPSXOX = 0x72; // Common = SDPSxox
    public static final int ROP_SDPNOAN = 0x73; // Common = SDPnoan
    public static final int ROP_DSPDXOX = 0x74; // Common = DSPDxox
    public static final int ROP_DSPNOAN = 0x75; // Common = DSPnoan
    public static final int ROP_SDPSNAOX = 0x76; // Common = SDPSnaox
    public static final int ROP_DSAN = 0x77; // Common = DSan
    public static final int ROP_PDSAX = 0x78; // Common = PDSax
    public static final int ROP_DSPDSOAXXN = 0x79; // Common = DSPDSoaxxn
    public static final int ROP_DPSDNOAX = 0x7A; // Common = DPSDnoax
    public static final int ROP_SDPXNAN = 0x7B; // Common = SDPxnan
    public static final int ROP_SPDSNOAX = 0x7C; // Common = SPDSnoax
    public static final int ROP_DPSXNAN = 0x7D; // Common = DPSxnan
    public static final int ROP_SPXDSXO = 0x7E; // Common = SPxDSxo
    public static final int ROP_DPSAAN = 0x7F; // Common = DPSaan
    public static final int ROP_DPSAA = 0x80; // Common = DPSaa
    public static final int ROP_SPXDSXON = 0x81; // Common = SPxDSxon
    public static final int ROP_DPSXNA = 0x82; // Common = DPSxna
    public static final int ROP_SPDSNOAXN = 0x83; // Common = SPDSnoaxn
    public static final int ROP_SDPXNA = 0x84; // Common = SDPxna
    public static final int ROP_PDSPNOAXN = 0x85; // Common = PDSPnoaxn
    public static final int ROP_DSPDSOAXX = 0x86; // Common = DSPDSoaxx
    public static final int ROP_PDSAXN = 0x87; // Common = PDSaxn
    public static final int ROP_SRCAND = 0x88; // Common = DSa
    public static final int ROP_SDPSNAOXN = 0x89; // Common = SDPSnaoxn
    public static final int ROP_DSPNOA = 0x8A; // Common = DSPnoa
    public static final int ROP_DSPDXOXN = 0x8B; // Common = DSPDxoxn
    public static final int ROP_SDPNOA = 0x8C; // Common = SDPnoa
    public static final int ROP_SDPSXOXN = 0x8D; // Common = SDPSxoxn
    public static final int ROP_SSDXPDXAX = 0x8E; // Common = SSDxPDxax
    public static final int ROP_PDSANAN = 0x8F; // Common = PDSanan
    public static final int ROP_PDSXNA = 0x90; // Common = PDSxna
    public static final int ROP_SDPSNOAXN = 0x91; // Common = SDPSnoaxn
    public static final int ROP_DPSDPOAXX = 0x92; // Common = DPSDPoaxx
    public static final int ROP_SPDAXN = 0x93; // Common = SPDaxn
    public static final int ROP_PSDPSOAXX = 0x94; // Common = PSDPSoaxx
    public static final int ROP_DPSAXN = 0x95; // Common = DPSaxn
    public static final int ROP_DPSXX = 0x96; // Common = DPSxx
    public static final int ROP_PSDPSONOXX = 0x97; // Common = PSDPSonoxx
    public static final int ROP_SDPSONOXN = 0x98; // Common = SDPSonoxn
    public static final int ROP_DSXN = 0x99; // Common = DSxn
    public static final int ROP_DPSNAX = 0x9A; // Common = DPSnax
    public static final int ROP_SDPSOAXN = 0x9B; // Common = SDPSoaxn
    public static final int ROP_SPDNAX = 0x9C; // Common = SPDnax
    public static final int ROP_DSPDOAXN = 0x9D; // Common = DSPDoaxn
    public static final int ROP_DSPDSAOXX = 0x9E; // Common = DSPDSaoxx
    public static final int ROP_PDSXAN = 0x9F; // Common = PDSxan
    public static final int ROP_DPA = 0xA0; // Common = DPa
    public static final int ROP_PDSPNAOXN = 0xA1; // Common = PDSPnaoxn
    public static final int ROP_DPSNOA = 0xA2; // Common = DPSnoa
    public static final int ROP_DPSDXOXN = 0xA3; // Common = DPSDxoxn
    public static final int ROP_PDSPONOXN = 0xA4; // Common = PDSPonoxn
    public static final int ROP_PDXN = 0xA5; // Common = PDxn
    public static final int ROP_DSPNAX = 0xA6; // Common = DSPnax
    public static final int ROP_PDSPOAXN = 0xA7; // Common = PDSPoaxn
    public static final int ROP_DPSOA = 0xA8; // Common = DPSoa
    public static final int ROP_DPSOXN = 0xA9; // Common = DPSoxn
    public static final int ROP_D = 0xAA; // Common = D
    public static final int ROP_DPSONO = 0xAB; // Common = DPSono
    public static final int ROP_SPDSXAX = 0xAC; // Common = SPDSxax
    public static final int ROP_DPSDAOXN = 0xAD; // Common = DPSDaoxn
    public static final int ROP_DSPNAO = 0xAE; // Common = DSPnao
    public static final int ROP_DPNO = 0xAF; // Common = DPno
    public static final int ROP_PDSNOA = 0xB0; // Common = PDSnoa
    public static final int ROP_PDSPXOXN = 0xB1; // Common = PDSPxoxn
    public static final int ROP_SSPXDSXOX = 0xB2; // Common = SSPxDSxox
    public static final int ROP_SDPANAN = 0xB3; // Common = SDPanan
    public static final int ROP_PSDNAX = 0xB4; // Common = PSDnax
    public static final int ROP_DPSDOAXN = 0xB5; // Common = DPSDoaxn
    public static final int ROP_DPSDPAOXX = 0xB6; // Common = DPSDPaoxx
    public static final int ROP_SDPXAN = 0xB7; // Common = SDPxan
    public static final int ROP_PSDPXAX = 0xB8; // Common = PSDPxax
    public static final int ROP_DSPDAOXN = 0xB9; // Common = DSPDaoxn
    public static final int ROP_DPSNAO = 0xBA; // Common = DPSnao
    public static final int ROP_MERGEPAINT = 0xBB; // Common = DSno
    public static final int ROP_SPDSANAX = 0xBC; // Common = SPDSanax
    public static final int ROP_SDXPDXAN = 0xBD; // Common = SDxPDxan
    public static final int ROP_DPSXO = 0xBE; // Common = DPSxo
    public static final int ROP_DPSANO = 0xBF; // Common = DPSano
    public static final int ROP_MERGECOPY = 0xC0; // Common = PSa
    public static final int ROP_SPDSNAOXN = 0xC1; // Common = SPDSnaoxn
    public static final int ROP_SPDSONOXN = 0xC2; // Common = SPDSonoxn
    public static final int ROP_PSXN = 0xC3; // Common = PSxn
    public static final int ROP_SPDNOA = 0xC4; // Common = SPDnoa
    public static final int ROP_SPDSXOXN = 0xC5; // Common = SPDSxoxn
    public static final int ROP_SDPNAX = 0xC6; // Common = SDPnax
    public static final int ROP_PSDPOAXN = 0xC7; // Common = PSDPoaxn
    public static final int ROP_SDPOA = 0xC8; // Common = SDPoa
    public static final int ROP_SPDOXN = 0xC9; // Common = SPDoxn
    public static final int ROP_DPSDXAX = 0xCA; // Common = DPSDxax
    public static final int ROP_SPDSAOXN = 0xCB; // Common = SPDSaoxn
    public static final int ROP_SRCCOPY = 0xCC; // Common = S
    public static final int ROP_SDPONO = 0xCD; // Common = SDPono
    public static final int ROP_SDPNAO = 0xCE; // Common = SDPnao
    public static final int ROP_SPNO = 0xCF; // Common = SPno
    public static final int ROP_PSDNOA = 0xD0; // Common = PSDnoa
    public static final int ROP_PSDPXOXN = 0xD1; // Common = PSDPxoxn
    public static final int ROP_PDSNAX = 0xD2; // Common = PDSnax
    public static final int ROP_SPDSOAXN = 0xD3; // Common = SPDSoaxn
    public static final int ROP_SSPXPDXAX = 0xD4; // Common = SSPxPDxax
    public static final int ROP_DPSANAN = 0xD5; // Common = DPSanan
    public static final int ROP_PSDPSAOXX = 0xD6; // Common = PSDPSaoxx
    public static final int ROP_DPSXAN = 0xD7; // Common = DPSxan
    public static final int ROP_PDSPXAX = 0xD8; // Common = PDSPxax
    public static final int ROP_SDPSAOXN = 0xD9; // Common = SDPSaoxn
    public static final int ROP_DPSDANAX = 0xDA; // Common = DPSDanax
    public static final int ROP_SPXDSXAN = 0xDB; // Common = SPxDSxan
    public static final int ROP_SPDNAO = 0xDC; // Common = SPDnao
    public static final int ROP_SDNO = 0xDD; // Common = SDno
    public static final int ROP_SDPXO = 0xDE; // Common = SDPxo
    public static final int ROP_SDPANO = 0xDF; // Common = SDPano
    public static final int ROP_PDSOA = 0xE0; // Common = PDSoa
    public static final int ROP_PDSOXN = 0xE1; // Common = PDSoxn
    public static final int ROP_DSPDXAX = 0xE2; // Common = DSPDxax
    public static final int ROP_PSDPAOXN = 0xE3; // Common = PSDPaoxn
    public static final int ROP_SDPSXAX = 0xE4; // Common = SDPSxax
    public static final int ROP_PDSPAOXN = 0xE5; // Common = PDSPaoxn
    public static final int ROP_SDPSANAX = 0xE6; // Common = SDPSanax
    public static final int ROP_SPXPDXAN = 0xE7; // Common = SPxPDxan
    public static final int ROP_SSPXDSXAX = 0xE8; // Common = SSPxDSxax
    public static final int ROP_DSPDSANAXXN = 0xE9; // Common = DSPDSanaxxn
    public static final int ROP_DPSAO = 0xEA; // Common = DPSao
    public static final int ROP_DPSXNO = 0xEB; // Common = DPSxno
    public static final int ROP_SDPAO = 0xEC; // Common = SDPao
    public static final int ROP_SDPXNO = 0xED; // Common = SDPxno
    public static final int ROP_SRCPAINT = 0xEE; // Common = DSo
    public static final int ROP_SDPNOO = 0xEF; // Common = SDPnoo
    public static final int ROP_PATCOPY = 0xF0; // Common = P
    public static final int ROP_PDSONO = 0xF1; // Common = PDSono
    public static final int ROP_PDSNAO = 0xF2; // Common = PDSnao
    public static final int ROP_PSNO = 0xF3; // Common = PSno
    public static final int ROP_PSDNAO = 0xF4; // Common = PSDnao
    public static final int ROP_PDNO = 0xF5; // Common = PDno
    public static final int ROP_PDSXO = 0xF6; // Common = PDSxo
    public static final int ROP_PDSANO = 0xF7; // Common = PDSano
    public static final int ROP_PDSAO = 0xF8; // Common = PDSao
    public static final int ROP_PDSXNO = 0xF9; // Common = PDSxno
    public static final int ROP_DPO = 0xFA; // Common = DPo
    public static final int ROP_PATPAINT = 0xFB; // Common = DPSnoo
    public static final int ROP_PSO = 0xFC; // Common = PSo
    public static final int ROP_PSDNOO = 0xFD; // Common = PSDnoo
    public static final int ROP_DPSOO = 0xFE; // Common = DPSoo
    public static final int ROP_WHITENESS = 0xFF; // Common = 1

    /**
     * Set to the rectangle supplied by recInfo in the constructor; readBounds writes the decoded
     * rectangle into that same object rather than replacing it, so it must not be null when
     * readBounds runs.
     */
    protected PAN_Rectangle bounds;
    /**
     * Filled in place by readStartPoint; it stays a freshly created point if a subclass never
     * reads one.
     */
    protected PAN_CtlPoint startPoint = new PAN_CtlPoint();
    /**
     * Top-left corner used by fillFrame and therefore by the centre computed in scaleTransform;
     * filled by readOrigin or readOriginAndSize.
     */
    protected PAN_CtlPoint origin = new PAN_CtlPoint();
    /**
     * Width and height read by readSize, readDestSize or readOriginAndSize; getWidth, getHeight
     * and fillFrame read it, and it stays 0 by 0 if no size is read.
     */
    protected Dimension size = new Dimension();
    /**
     * Byte offset of the DIB header, counted in the same units as the prevOffset passed to
     * readBitmap; set by readBitmapHeader, which may replace it with the next field's value during
     * recovery.
     */
    protected int bitmapHeaderOffset = 0;
    /**
     * Size of the DIB header; hasBitmapBits treats 0 as no bitmap at all.
     */
    protected int bitmapHeaderSize = 0;
    /**
     * Offset where the pixel bits start; readBitmap passes its distance from the header offset to
     * the DibImage.
     */
    protected int bitmapBitsOffset = 0;
    /**
     * Byte count of the pixel bits; a value of 0 makes hasBitmapBits false, and readBitmap then
     * reads nothing.
     */
    protected int bitmapBitsSize = 0;
    /**
     * Final, so every getDib call returns the same DibImage, which readBitmap fills and isFlipped
     * queries.
     */
    protected final DibImage dib = new DibImage();
    /**
     * Taken from recInfo's clip rectangle; scaleTransform overwrites it through fillFrame each
     * time it applies a non-unit scale, so it must be non-null before that happens.
     */
    protected PAN_Rectangle transformBounds = null; // used to save state during
    // transform ops

    public static class MaskInfo {
        /**
         * MaskInfo holds the mask-bitmap fields that follow a record's main fields; readFrom fills
         * this point first and then five 32-bit ints in fixed order.
         */
        private PAN_CtlPoint maskPoint = new PAN_CtlPoint();

        /**
         * Colour usage of the mask bitmap; toString renders it through dibColorUsageName, so 0, 1
         * and 2 print by name and anything else prints the fallback text.
         */
        private int usageMask;

        /**
         * These four mirror the main bitmap's offset and size fields and stay 0 until readFrom
         * runs; unlike readBitmapHeader, readFrom does no recovery when the header offset is 0.
         */
        private int maskHeaderOffset = 0;
        private int maskHeaderSize = 0;
        private int maskBitsOffset = 0;
        private int maskBitsSize = 0;

        /**
         * Returns the stored point object itself, so a caller that changes it changes this
         * MaskInfo.
         */
        public final PAN_CtlPoint getMaskPoint() { return maskPoint; }
        public int getUsageMask() { return usageMask; }
        public int getMaskHeaderOffset() { return maskHeaderOffset; }
        public int getMaskHeaderSize() { return maskHeaderSize; }
        public int getMaskBitsOffset() { return maskBitsOffset; }
        public int getMaskBitsSize() { return maskBitsSize; }

        /**
         * Reads exactly the sequence point, usage, header offset, header size, bits offset, bits
         * size; if the stream fails partway, fields assigned before the failure keep their new
         * values.
         */
        public void readFrom(DataInput in) throws IOException {
            readPoint(in, maskPoint);

            usageMask = in.readInt();

            maskHeaderOffset = in.readInt();
            maskHeaderSize = in.readInt();
            maskBitsOffset = in.readInt();
            maskBitsSize = in.readInt();
        }

        @Override
        public String toString() {
            // Each line begins with a newline and two spaces so the text can be appended to a
            // record's own description; the usage is printed by name and then as its raw number,
            // so 1 gives DIB_PAL_COLORS (1).
            return "\n  xMask,yMask: " + getMaskPoint() +
                "\n  UsageMask: " + dibColorUsageName(getUsageMask()) + " (" +
                getUsageMask() + ")" +
                "\n  mask bitmap hdr offset: " + getMaskHeaderOffset() +
                "\n  mask bitmap hdr size: " + getMaskHeaderSize() +
                "\n  mask bitmap bits offset: " + getMaskBitsOffset() +
                "\n  mask bitmap bits size: " + getMaskBitsSize();
        }
    }

    /**
     * Keeps the references returned by recInfo for bounds and the clip rectangle; if either comes
     * back null, readBounds or a non-unit scaleTransform would fail on it later.
     */
    public RenderState(RecordState2 recInfo) {
        bounds = recInfo.getBounds();
        transformBounds = recInfo.getClipRect();
    }

    /** @return bounding rectangle of the record */
    public final PAN_Rectangle getBounds() { return bounds; }

    /**
     * Both getters hand out the live field objects, so changes made by a caller show up in this
     * record.
     */
    public final PAN_CtlPoint getStartPoint() { return startPoint; }
    public final PAN_CtlPoint getOrigin() { return origin; }

    /**
     * Values come from the Dimension filled by the size readers and are 0 until one of them has
     * run.
     */
    public double getWidth() { return size.getWidth(); }
    public double getHeight() { return size.getHeight(); }

    /** Fill caller-supplied frame with the frame based upon (origin.x,
     *   origin.y,width,height).  This may differ from the bounds.
     *  @return input frame */
    public PAN_Rectangle fillFrame(PAN_Rectangle frame) {
        // Uses origin and size rather than bounds, so a record with origin (10, 20) and size 100
        // by 50 gives a frame at x 10, y 20, width 100, height 50 whatever the bounds say; the
        // caller's rectangle is modified and returned so calls can be chained.
        frame.setFrame(origin.x, origin.y, size.width, size.height);
        return frame;
    }

    /**
     * The default extent equals the read size; these methods are not final, so a subclass can
     * report a different extent without touching size.
     */
    public double getExtentWidth() { return getWidth(); }
    public double getExtentHeight() { return getHeight(); }

    /** offset of the BitmapData DIB header
     *  @see #getBitmapHeaderSize */
    public int getBitmapHeaderOffset() { return bitmapHeaderOffset; }

    /** @see #getBitmapHeaderOffset */
    public int getBitmapHeaderSize() { return bitmapHeaderSize; }

    /** offset of the BitmapData bits
     *  @see #getBitmapBitsSize */
    public int getBitmapBitsOffset() { return bitmapBitsOffset; }

    /** @see #getBitmapBitsOffset */
    public int getBitmapBitsSize() { return bitmapBitsSize; }

    /**
     * Returns the shared image; its content only reflects this record after readBitmap has run
     * with hasBitmapBits true.
     */
    public DibImage getDib() { return dib; }

    /** @return the record type */
    public int getRecordType() { return 204; }

    /** Read bounds rectangle and store in {@code bounds}. */
    protected void readBounds(DataInput in) throws IOException {
        // The four ints are left, top, right and bottom in that order, with right and bottom
        // inclusive, which is why one is added: left 10, right 19 gives width 10, and top 5,
        // bottom 5 gives height 1.
        int left = in.readInt();
        int top = in.readInt();
        int right = in.readInt();
        int bot = in.readInt();
        // Differences are computed in int arithmetic, so extreme coordinates can wrap before
        // reaching setRectangle, and a right smaller than left gives a zero or negative width.
        bounds.setRectangle(left, top, (right - left + 1), (bot - top + 1));
    }

    protected void readStartPoint(DataInput in) throws IOException {
        // Fills startPoint in place through the shared readPoint helper, so the object returned
        // earlier by getStartPoint sees the new values.
        readPoint(in, startPoint);
    }

    protected void readOriginAndSize(DataInput in) throws IOException {
        // The point is stored before the size, so the two reads must stay in this order; swapping
        // them would put the stream's values into the wrong members.
        readPoint(in, origin);
        readSize(in, size);
    }

    protected void readOrigin(DataInput in) throws IOException {
        // Same point read as in readOriginAndSize, for layouts where the size is not stored right
        // after the origin.
        readPoint(in, origin);
    }

    protected void readSize(DataInput in) throws IOException {
        // Delegates to the two-argument helper with the size field; it overloads the name but
        // takes only the stream.
        readSize(in, size);
    }

    /** Reads the destination size, which follows the raster operation in some records. */
    protected void readDestSize(DataInput in) throws IOException {
        // Identical to readSize: both fill the same size field, so when a subclass calls both,
        // whichever runs last wins.
        readSize(in, size);
    }

    /** Skips the given number of bytes of the record. */
    protected static void skipBytes(DataInput in, int count) throws IOException {
        // Zero or negative counts are ignored, so a computed gap that comes out negative never
        // reaches DataInput.skipBytes.
        if (count > 0) {
            in.skipBytes(count);
        }
    }

    /** @return true if the fields were shifted to recover from an invalid
     *          0 header offset */
    protected boolean readBitmapHeader(DataInput in) throws IOException {
        // The four 32-bit fields are read in stored order: header offset, header size, bits
        // offset, bits size.
        boolean fixed = false;
        bitmapHeaderOffset = in.readInt();
        bitmapHeaderSize = in.readInt();
        bitmapBitsOffset = in.readInt();
        bitmapBitsSize = in.readInt();
        // A zero header offset with a non-zero header size is taken to mean the fields are off by
        // one position; nothing is re-read from the stream, and the values already read are moved
        // down instead.
        if (bitmapHeaderOffset == 0 && bitmapHeaderSize != 0) {
            // Shift the values down by one field
            Messages.debugMsg("Warning:  " + getClass().getName() +
                " has invalid 0 bitmap header offset with non-empty header.  "
                + "Attempting recovery.");
            // Example: reading 0, 88, 40, 128 ends with header offset 88, header size 40 and bits
            // offset 128, while bits size stays 128 because there is no following value for it to
            // take.
            bitmapHeaderOffset = bitmapHeaderSize;
            bitmapHeaderSize = bitmapBitsOffset;
            bitmapBitsOffset = bitmapBitsSize;
            fixed = true;
        }
        // True tells the caller the fields were moved; when the header offset and the header size
        // are both 0, nothing is moved and false is returned.
        return fixed;
    }

    public boolean hasBitmapBits() {
        // Both sizes must be non-zero; the offsets are not checked here, so a record with sizes
        // set but offsets of 0 still counts as having bits.
        return (getBitmapHeaderSize() != 0 && getBitmapBitsSize() != 0);
    }

    /**
     * Reports the DibImage's top-down flag, which only reflects this record once readBitmap has
     * loaded a bitmap; scaleTransform uses it to negate the vertical scale.
     */
    public boolean isFlipped() { return dib.isTopDown(); }

    /** @param prevOffset  offset of any data previously read from the file */
    protected void readBitmap(DataInput in, int prevOffset) throws IOException {
        // Passes a null colour, so the three-argument readBitmap reads with alpha preservation off
        // and a transparent value of 0.
        readBitmap(in, prevOffset, null);
    }

    /** Reads the bitmap with the pixels of one colour made transparent.
     *  @param prevOffset  offset of any data previously read from the file
     *  @param transparent color to be made transparent */
    protected void readTransparentBitmap(DataInput in, int prevOffset,
            ColorAttribute transparent) throws IOException {
        // Same read as readBitmap, but the colour's packed RGB is handed to the DibImage as the
        // transparent value, with alpha preservation on for that read.
        readBitmap(in, prevOffset, transparent);
    }

    /** @param prevOffset  offset of any data previously read from the file
     *  @param alphaMask color to be made transparent, or null */
    protected void readBitmap(DataInput in, int prevOffset,
            ColorAttribute alphaMask) throws IOException {
        // When either the header size or the bits size is 0, nothing is read or skipped and the
        // stream stays where it is, so the caller's later reads start right after the header
        // fields.
        if (hasBitmapBits()) {
            // prevOffset is where the stream currently stands within the record, so the difference
            // is the gap before the header: a header offset of 88 with prevOffset 80 skips 8
            // bytes.
            int skipBytes = getBitmapHeaderOffset() - prevOffset;
            if (skipBytes > 0) {
                in.skipBytes(skipBytes);
            }
            else if (skipBytes < 0) {
                // A header offset behind the current position cannot be reached by skipping
                // forward, so only a warning is logged and the bitmap is read from wherever the
                // stream now stands.
                Messages.debugMsg("Warning:  " + getClass().getName() +
                        " has bad bitmap header offset=" +
                        getBitmapHeaderOffset());
            }
            // In a contiguous layout the bits start right after the header, for example header
            // offset 88 plus size 40 equals bits offset 128; a mismatch is only logged and the
            // read continues.
            if ((getBitmapHeaderOffset() + getBitmapHeaderSize()) !=
                    getBitmapBitsOffset()) { // just warn
                Messages.debugMsg("Warning: bitmap bits not contiguous with " +
                    "bitmap header.  Bits offset ignored.");
            }
            // Value passed to the DibImage when no transparent colour is given.
            int transColor = 0;
            if (alphaMask == null) {
                dib.setPreserveAlpha(false);
            }
            else {
                // Packs the colour as 0xRRGGBB: red 255, green 0 and blue 128 give 0xFF0080.
                transColor = ((alphaMask.getRed() << 16) | (alphaMask.getGreen() << 8) |
                    alphaMask.getBlue()); // packed RGB of the transparent color
                // Alpha preservation is switched on only for the duration of this one read.
                dib.setPreserveAlpha(true);
            }
            // The last argument is the distance from the header start to the bits start, 128 minus
            // 88 giving 40 in the earlier example; the other constant arguments are the same on
            // every call.
            dib.readAtOffset(in, false, transColor, (byte)0xFF,
                getBitmapBitsOffset() - getBitmapHeaderOffset());
            // Resets the flag so later reads into the same shared DibImage start without alpha
            // preservation.
            dib.setPreserveAlpha(false);
        }
    }

    // Convert from flags for usage (what kind of DIB) to a string
    public static String dibColorUsageName(int usage) {
        // Every branch assigns a String, so the final toString never meets null.
        Object expr = null;
        switch (usage) {
        case DIB_RGB_COLORS:
            expr = "DIB_RGB_COLORS";
            break;
        case DIB_PAL_COLORS:
            expr = "DIB_PAL_COLORS";
            break;
        case DIB_PAL_MONO:
            expr = "DIB_PAL_MONO";
            break;
        // Any value other than 0, 1 or 2, including negative ones, gets this fallback text rather
        // than an exception.
        default:
            expr = "unrecognized DIB color value";
            break;
        }
        return expr.toString();
    }

    /**
     * For subclasses whose content is not decoded: it logs the record name and advances the stream
     * past the rest of the record, using the size from recInfo.
     */
    protected void skipUnimplementedRecord(DataInput in,
            RecordState recInfo) throws IOException {
        Messages.debugMsg("Warning:  load unimplemented for bitmap record " +
            EmfRecordFactory.getRecordName(recInfo.getType()) + "." +
            "  Skipping it.");
        // Assumes only the 8 bytes of type tag and size have been consumed when this is called; if
        // a caller had read more, the skip would run into the next record.
        long numToRead = 8L;
        // tag and size already read
        if (numToRead != recInfo.getSize()) {
            Messages.msg("Record 0x" + Integer.toHexString(recInfo.getType()) +
                " size = " + recInfo.getSize() + "==>" + recInfo.getSize() +
                ", bytes read = " + numToRead);
            // Example: a size of 24 skips 16 bytes; the long difference is cast to int before it
            // is passed to skipBytes.
            long numToSkip = (recInfo.getSize() - numToRead);
            if (numToSkip > 0) {
                Messages.msg("skipping " + numToSkip + " bytes");
                in.skipBytes((int)numToSkip);
            }
            else {
                // A size below 8 cannot hold the part already read, so it is treated as corrupt
                // input and raised as an IOException.
                throw new IOException("Corrupted data : read bytes do not " +
                    "correspond to record size");
            }
        }
    }

    /** @return input rectangle after copying {@code bounds} into it */
    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle bnds) {
        // Copies the bounds into the caller's rectangle, leaving bounds itself untouched, and
        // returns that same object for chaining.
        bnds.setRectangle(bounds);
        return bnds;
    }

    protected void applyTransform(Transform2D at2d) {
        // A unit scale only changes anything when the image is top-down: scaleTransform then turns
        // the y factor into -1 and mirrors about the frame's centre; otherwise no call is made on
        // at2d.
        scaleTransform(at2d, 1, 1);
    }

    protected void scaleTransform(Transform2D at2d, double xscale,
            double yscale) {
        // A top-down DIB stores its rows in the opposite vertical order, so the y factor is
        // negated to compensate; xscale 2 and yscale 3 on a flipped image become 2 and -3.
        if (isFlipped()) {
            yscale = -yscale;
        }
        // Scale relative to the center of the image
        if (xscale != 1 || yscale != 1) {
            // Recomputes the frame from origin and size into transformBounds on every call; origin
            // (10, 20) and size 100 by 50 give a centre of (60, 45).
            fillFrame(transformBounds);
            double xcent = transformBounds.getCenterX();
            double ycent = transformBounds.getCenterY();
            // The three calls must stay in this order, with the scale placed between two opposite
            // translations by the same centre.
            at2d.translate(-xcent, -ycent);
            at2d.scale(xscale, yscale);
            at2d.translate(xcent, ycent);
        }
    }
	
	/**
	 * Maps the ROP code in the record to a string
	 * @param ropCode the code of the ROP in the record
	 * @return a string with the ROP 
	 */
	public static String ropName(int ropCode) {
        // Starts as null and stays null when no case matches.
        String ropName = null;
        // There is one case for each code from 0x00 to 0xFF; the text is the upper-case name
        // followed by the notation from the constant's comment, so 0xCC gives SRCCOPY Common = S.
        switch (ropCode) {
			case ROP_BLACKNESS:
				ropName = "BLACKNESS Common = 0";
				break;
			case ROP_DPSOON:
				ropName = "DPSOON Common = DPSoon";
				break;
			case ROP_DPSONA:
				ropName = "DPSONA Common = DPSona";
				break;
			case ROP_PSON:
				ropName = "PSON Common = PSon";
				break;
			case ROP_SDPONA:
				ropName = "SDPONA Common = SDPona";
				break;
			case ROP_DPON:
				ropName = "DPON Common = DPon";
				break;
			case ROP_PDSXNON:
				ropName = "PDSXNON Common = PDSxnon";
				break;
			case ROP_PDSAON:
				ropName = "PDSAON Common = PDSaon";
				break;
			case ROP_SDPNAA:
				ropName = "SDPNAA Common = SDPnaa";
				break;
			case ROP_PDSXON:
				ropName = "PDSXON Common = PDSxon";
				break;
			case ROP_DPNA:
				ropName = "DPNA Common = DPna";
				break;
			case ROP_PSDNAON:
				ropName = "PSDNAON Common = PSDnaon";
				break;
			case ROP_SPNA:
				ropName = "SPNA Common = SPna";
				break;
			case ROP_PDSNAON:
				ropName = "PDSNAON Common = PDSnaon";
				break;
			case ROP_PDSONON:
				ropName = "PDSONON Common = PDSonon";
				break;
			case ROP_PN:
				ropName = "PN Common = Pn";
				break;
			case ROP_PDSONA:
				ropName = "PDSONA Common = PDSona";
				break;
			case ROP_NOTSRCERASE:
				ropName = "NOTSRCERASE Common = DSon";
				break;
			case ROP_SDPXNON:
				ropName = "SDPXNON Common = SDPxnon";
				break;
			case ROP_SDPAON:
				ropName = "SDPAON Common = SDPaon";
				break;
			case ROP_DPSXNON:
				ropName = "DPSXNON Common = DPSxnon";
				break;
			case ROP_DPSAON:
				ropName = "DPSAON Common = DPSaon";
				break;
			case ROP_PSDPSANAXX:
				ropName = "PSDPSANAXX Common = PSDPSanaxx";
				break;
			case ROP_SSPXDSXAXN:
				ropName = "SSPXDSXAXN Common = SSPxDSxaxn";
				break;
			case ROP_SPXPDXA:
				ropName = "SPXPDXA Common = SPxPDxa";
				break;
			case ROP_SDPSANAXN:
				ropName = "SDPSANAXN Common = SDPSanaxn";
				break;
			case ROP_PDSPAOX:
				ropName = "PDSPAOX Common = PDSPaox";
				break;
			case ROP_SDPSXAXN:
				ropName = "SDPSXAXN Common = SDPSxaxn";
				break;
			case ROP_PSDPAOX:
				ropName = "PSDPAOX Common = PSDPaox";
				break;
			case ROP_DSPDXAXN:
				ropName = "DSPDXAXN Common = DSPDxaxn";
				break;
			case ROP_PDSOX:
				ropName = "PDSOX Common = PDSox";
				break;
			case ROP_PDSOAN:
				ropName = "PDSOAN Common = PDSoan";
				break;
			case ROP_DPSNAA:
				ropName = "DPSNAA Common = DPSnaa";
				break;
			case ROP_SDPXON:
				ropName = "SDPXON Common = SDPxon";
				break;
			case ROP_DSNA:
				ropName = "DSNA Common = DSna";
				break;
			case ROP_SPDNAON:
				ropName = "SPDNAON Common = SPDnaon";
				break;
			case ROP_SPXDSXA:
				ropName = "SPXDSXA Common = SPxDSxa";
				break;
			case ROP_PDSPANAXN:
				ropName = "PDSPANAXN Common = PDSPanaxn";
				break;
			case ROP_SDPSAOX:
				ropName = "SDPSAOX Common = SDPSaox";
				break;
			case ROP_SDPSXNOX:
				ropName = "SDPSXNOX Common = SDPSxnox";
				break;
			case ROP_DPSXA:
				ropName = "DPSXA Common = DPSxa";
				break;
			case ROP_PSDPSAOXXN:
				ropName = "PSDPSAOXXN Common = PSDPSaoxxn";
				break;
			case ROP_DPSANA:
				ropName = "DPSANA Common = DPSana";
				break;
			case ROP_SSPXPDXAXN:
				ropName = "SSPXPDXAXN Common = SSPxPDxaxn";
				break;
			case ROP_SPDSOAX:
				ropName = "SPDSOAX Common = SPDSoax";
				break;
			case ROP_PSDNOX:
				ropName = "PSDNOX Common = PSDnox";
				break;
			case ROP_PSDPXOX:
				ropName = "PSDPXOX Common = PSDPxox";
				break;
			case ROP_PSDNOAN:
				ropName = "PSDNOAN Common = PSDnoan";
				break;
			case ROP_PSNA:
				ropName = "PSNA Common = PSna";
				break;
			case ROP_SDPNAON:
				ropName = "SDPNAON Common = SDPnaon";
				break;
			case ROP_SDPSOOX:
				ropName = "SDPSOOX Common = SDPSoox";
				break;
			case ROP_NOTSRCCOPY:
				ropName = "NOTSRCCOPY Common = Sn";
				break;
			case ROP_SPDSAOX:
				ropName = "SPDSAOX Common = SPDSaox";
				break;
			case ROP_SPDSXNOX:
				ropName = "SPDSXNOX Common = SPDSxnox";
				break;
			case ROP_SDPOX:
				ropName = "SDPOX Common = SDPox";
				break;
			case ROP_SDPOAN:
				ropName = "SDPOAN Common = SDPoan";
				break;
			case ROP_PSDPOAX:
				ropName = "PSDPOAX Common = PSDPoax";
				break;
			case ROP_SPDNOX:
				ropName = "SPDNOX Common = SPDnox";
				break;
			case ROP_SPDSXOX:
				ropName = "SPDSXOX Common = SPDSxox";
				break;
			case ROP_SPDNOAN:
				ropName = "SPDNOAN Common = SPDnoan";
				break;
			case ROP_PSX:
				ropName = "PSX Common = PSx";
				break;
			case ROP_SPDSONOX:
				ropName = "SPDSONOX Common = SPDSonox";
				break;
			case ROP_SPDSNAOX:
				ropName = "SPDSNAOX Common = SPDSnaox";
				break;
			case ROP_PSAN:
				ropName = "PSAN Common = PSan";
				break;
			case ROP_PSDNAA:
				ropName = "PSDNAA Common = PSDnaa";
				break;
			case ROP_DPSXON:
				ropName = "DPSXON Common = DPSxon";
				break;
			case ROP_SDXPDXA:
				ropName = "SDXPDXA Common = SDxPDxa";
				break;
			case ROP_SPDSANAXN:
				ropName = "SPDSANAXN Common = SPDSanaxn";
				break;
			case ROP_SRCERASE:
				ropName = "SRCERASE Common = SDna";
				break;
			case ROP_DPSNAON:
				ropName = "DPSNAON Common = DPSnaon";
				break;
			case ROP_DSPDAOX:
				ropName = "DSPDAOX Common = DSPDaox";
				break;
			case ROP_PSDPXAXN:
				ropName = "PSDPXAXN Common = PSDPxaxn";
				break;
			case ROP_SDPXA:
				ropName = "SDPXA Common = SDPxa";
				break;
			case ROP_PDSPDAOXXN:
				ropName = "PDSPDAOXXN Common = PDSPDaoxxn";
				break;
			case ROP_DPSDOAX:
				ropName = "DPSDOAX Common = DPSDoax";
				break;
			case ROP_PDSNOX:
				ropName = "PDSNOX Common = PDSnox";
				break;
			case ROP_SDPANA:
				ropName = "SDPANA Common = SDPana";
				break;
			case ROP_SSPXDSXOXN:
				ropName = "SSPXDSXOXN Common = SSPxDSxoxn";
				break;
			case ROP_PDSPXOX:
				ropName = "PDSPXOX Common = PDSPxox";
				break;
			case ROP_PDSNOAN:
				ropName = "PDSNOAN Common = PDSnoan";
				break;
			case ROP_PDNA:
				ropName = "PDNA Common = PDna";
				break;
			case ROP_DSPNAON:
				ropName = "DSPNAON Common = DSPnaon";
				break;
			case ROP_DPSDAOX:
				ropName = "DPSDAOX Common = DPSDaox";
				break;
			case ROP_SPDSXAXN:
				ropName = "SPDSXAXN Common = SPDSxaxn";
				break;
			case ROP_DPSONON:
				ropName = "DPSONON Common = DPSonon";
				break;
			case ROP_DSTINVERT:
				ropName = "DSTINVERT Common = Dn";
				break;
			case ROP_DPSOX:
				ropName = "DPSOX Common = DPSox";
				break;
			case ROP_DPSOAN:
				ropName = "DPSOAN Common = DPSoan";
				break;
			case ROP_PDSPOAX:
				ropName = "PDSPOAX Common = PDSPoax";
				break;
			case ROP_DPSNOX:
				ropName = "DPSNOX Common = DPSnox";
				break;
			case ROP_PATINVERT:
				ropName = "PATINVERT Common = DPx";
				break;
			case ROP_DPSDONOX:
				ropName = "DPSDONOX Common = DPSDonox";
				break;
			case ROP_DPSDXOX:
				ropName = "DPSDXOX Common = DPSDxox";
				break;
			case ROP_DPSNOAN:
				ropName = "DPSNOAN Common = DPSnoan";
				break;
			case ROP_DPSDNAOX:
				ropName = "DPSDNAOX Common = DPSDnaox";
				break;
			case ROP_DPAN:
				ropName = "DPAN Common = DPan";
				break;
			case ROP_PDSXA:
				ropName = "PDSXA Common = PDSxa";
				break;
			case ROP_DSPDSAOXXN:
				ropName = "DSPDSAOXXN Common = DSPDSaoxxn";
				break;
			case ROP_DSPDOAX:
				ropName = "DSPDOAX Common = DSPDoax";
				break;
			case ROP_SDPNOX:
				ropName = "SDPNOX Common = SDPnox";
				break;
			case ROP_SDPSOAX:
				ropName = "SDPSOAX Common = SDPSoax";
				break;
			case ROP_DSPNOX:
				ropName = "DSPNOX Common = DSPnox";
				break;
			case ROP_SRCINVERT:
				ropName = "SRCINVERT Common = DSx";
				break;
			case ROP_SDPSONOX:
				ropName = "SDPSONOX Common = SDPSonox";
				break;
			case ROP_DSPDSONOXXN:
				ropName = "DSPDSONOXXN Common = DSPDSonoxxn";
				break;
			case ROP_PDSXXN:
				ropName = "PDSXXN Common = PDSxxn";
				break;
			case ROP_DPSAX:
				ropName = "DPSAX Common = DPSax";
				break;
			case ROP_PSDPSOAXXN:
				ropName = "PSDPSOAXXN Common = PSDPSoaxxn";
				break;
			case ROP_SDPAX:
				ropName = "SDPAX Common = SDPax";
				break;
			case ROP_PDSPDOAXXN:
				ropName = "PDSPDOAXXN Common = PDSPDoaxxn";
				break;
			case ROP_SDPSNOAX:
				ropName = "SDPSNOAX Common = SDPSnoax";
				break;
			case ROP_PDXNAN:
				ropName = "PDXNAN Common = PDXnan";
				break;
			case ROP_PDSANA:
				ropName = "PDSANA Common = PDSana";
				break;
			case ROP_SSDXPDXAXN:
				ropName = "SSDXPDXAXN Common = SSDxPDxaxn";
				break;
			case ROP_SDPSXOX:
				ropName = "SDPSXOX Common = SDPSxox";
				break;
			case ROP_SDPNOAN:
				ropName = "SDPNOAN Common = SDPnoan";
				break;
			case ROP_DSPDXOX:
				ropName = "DSPDXOX Common = DSPDxox";
				break;
			case ROP_DSPNOAN:
				ropName = "DSPNOAN Common = DSPnoan";
				break;
			case ROP_SDPSNAOX:
				ropName = "SDPSNAOX Common = SDPSnaox";
				break;
			case ROP_DSAN:
				ropName = "DSAN Common = DSan";
				break;
			case ROP_PDSAX:
				ropName = "PDSAX Common = PDSax";
				break;
			case ROP_DSPDSOAXXN:
				ropName = "DSPDSOAXXN Common = DSPDSoaxxn";
				break;
			case ROP_DPSDNOAX:
				ropName = "DPSDNOAX Common = DPSDnoax";
				break;
			case ROP_SDPXNAN:
				ropName = "SDPXNAN Common = SDPxnan";
				break;
			case ROP_SPDSNOAX:
				ropName = "SPDSNOAX Common = SPDSnoax";
				break;
			case ROP_DPSXNAN:
				ropName = "DPSXNAN Common = DPSxnan";
				break;
			case ROP_SPXDSXO:
				ropName = "SPXDSXO Common = SPxDSxo";
				break;
			case ROP_DPSAAN:
				ropName = "DPSAAN Common = DPSaan";
				break;
			case ROP_DPSAA:
				ropName = "DPSAA Common = DPSaa";
				break;
			case ROP_SPXDSXON:
				ropName = "SPXDSXON Common = SPxDSxon";
				break;
			case ROP_DPSXNA:
				ropName = "DPSXNA Common = DPSxna";
				break;
			case ROP_SPDSNOAXN:
				ropName = "SPDSNOAXN Common = SPDSnoaxn";
				break;
			case ROP_SDPXNA:
				ropName = "SDPXNA Common = SDPxna";
				break;
			case ROP_PDSPNOAXN:
				ropName = "PDSPNOAXN Common = PDSPnoaxn";
				break;
			case ROP_DSPDSOAXX:
				ropName = "DSPDSOAXX Common = DSPDSoaxx";
				break;
			case ROP_PDSAXN:
				ropName = "PDSAXN Common = PDSaxn";
				break;
			case ROP_SRCAND:
				ropName = "SRCAND Common = DSa";
				break;
			case ROP_SDPSNAOXN:
				ropName = "SDPSNAOXN Common = SDPSnaoxn";
				break;
			case ROP_DSPNOA:
				ropName = "DSPNOA Common = DSPnoa";
				break;
			case ROP_DSPDXOXN:
				ropName = "DSPDXOXN Common = DSPDxoxn";
				break;
			case ROP_SDPNOA:
				ropName = "SDPNOA Common = SDPnoa";
				break;
			case ROP_SDPSXOXN:
				ropName = "SDPSXOXN Common = SDPSxoxn";
				break;
			case ROP_SSDXPDXAX:
				ropName = "SSDXPDXAX Common = SSDxPDxax";
				break;
			case ROP_PDSANAN:
				ropName = "PDSANAN Common = PDSanan";
				break;
			case ROP_PDSXNA:
				ropName = "PDSXNA Common = PDSxna";
				break;
			case ROP_SDPSNOAXN:
				ropName = "SDPSNOAXN Common = SDPSnoaxn";
				break;
			case ROP_DPSDPOAXX:
				ropName = "DPSDPOAXX Common = DPSDPoaxx";
				break;
			case ROP_SPDAXN:
				ropName = "SPDAXN Common = SPDaxn";
				break;
			case ROP_PSDPSOAXX:
				ropName = "PSDPSOAXX Common = PSDPSoaxx";
				break;
			case ROP_DPSAXN:
				ropName = "DPSAXN Common = DPSaxn";
				break;
			case ROP_DPSXX:
				ropName = "DPSXX Common = DPSxx";
				break;
			case ROP_PSDPSONOXX:
				ropName = "PSDPSONOXX Common = PSDPSonoxx";
				break;
			case ROP_SDPSONOXN:
				ropName = "SDPSONOXN Common = SDPSonoxn";
				break;
			case ROP_DSXN:
				ropName = "DSXN Common = DSxn";
				break;
			case ROP_DPSNAX:
				ropName = "DPSNAX Common = DPSnax";
				break;
			case ROP_SDPSOAXN:
				ropName = "SDPSOAXN Common = SDPSoaxn";
				break;
			case ROP_SPDNAX:
				ropName = "SPDNAX Common = SPDnax";
				break;
			case ROP_DSPDOAXN:
				ropName = "DSPDOAXN Common = DSPDoaxn";
				break;
			case ROP_DSPDSAOXX:
				ropName = "DSPDSAOXX Common = DSPDSaoxx";
				break;
			case ROP_PDSXAN:
				ropName = "PDSXAN Common = PDSxan";
				break;
			case ROP_DPA:
				ropName = "DPA Common = DPa";
				break;
			case ROP_PDSPNAOXN:
				ropName = "PDSPNAOXN Common = PDSPnaoxn";
				break;
			case ROP_DPSNOA:
				ropName = "DPSNOA Common = DPSnoa";
				break;
			case ROP_DPSDXOXN:
				ropName = "DPSDXOXN Common = DPSDxoxn";
				break;
			case ROP_PDSPONOXN:
				ropName = "PDSPONOXN Common = PDSPonoxn";
				break;
			case ROP_PDXN:
				ropName = "PDXN Common = PDxn";
				break;
			case ROP_DSPNAX:
				ropName = "DSPNAX Common = DSPnax";
				break;
			case ROP_PDSPOAXN:
				ropName = "PDSPOAXN Common = PDSPoaxn";
				break;
			case ROP_DPSOA:
				ropName = "DPSOA Common = DPSoa";
				break;
			case ROP_DPSOXN:
				ropName = "DPSOXN Common = DPSoxn";
				break;
			case ROP_D:
				ropName = "D Common = D";
				break;
			case ROP_DPSONO:
				ropName = "DPSONO Common = DPSono";
				break;
			case ROP_SPDSXAX:
				ropName = "SPDSXAX Common = SPDSxax";
				break;
			case ROP_DPSDAOXN:
				ropName = "DPSDAOXN Common = DPSDaoxn";
				break;
			case ROP_DSPNAO:
				ropName = "DSPNAO Common = DSPnao";
				break;
			case ROP_DPNO:
				ropName = "DPNO Common = DPno";
				break;
			case ROP_PDSNOA:
				ropName = "PDSNOA Common = PDSnoa";
				break;
			case ROP_PDSPXOXN:
				ropName = "PDSPXOXN Common = PDSPxoxn";
				break;
			case ROP_SSPXDSXOX:
				ropName = "SSPXDSXOX Common = SSPxDSxox";
				break;
			case ROP_SDPANAN:
				ropName = "SDPANAN Common = SDPanan";
				break;
			case ROP_PSDNAX:
				ropName = "PSDNAX Common = PSDnax";
				break;
			case ROP_DPSDOAXN:
				ropName = "DPSDOAXN Common = DPSDoaxn";
				break;
			case ROP_DPSDPAOXX:
				ropName = "DPSDPAOXX Common = DPSDPaoxx";
				break;
			case ROP_SDPXAN:
				ropName = "SDPXAN Common = SDPxan";
				break;
			case ROP_PSDPXAX:
				ropName = "PSDPXAX Common = PSDPxax";
				break;
			case ROP_DSPDAOXN:
				ropName = "DSPDAOXN Common = DSPDaoxn";
				break;
			case ROP_DPSNAO:
				ropName = "DPSNAO Common = DPSnao";
				break;
			case ROP_MERGEPAINT:
				ropName = "MERGEPAINT Common = DSno";
				break;
			case ROP_SPDSANAX:
				ropName = "SPDSANAX Common = SPDSanax";
				break;
			case ROP_SDXPDXAN:
				ropName = "SDXPDXAN Common = SDxPDxan";
				break;
			case ROP_DPSXO:
				ropName = "DPSXO Common = DPSxo";
				break;
			case ROP_DPSANO:
				ropName = "DPSANO Common = DPSano";
				break;
			case ROP_MERGECOPY:
				ropName = "MERGECOPY Common = PSa";
				break;
			case ROP_SPDSNAOXN:
				ropName = "SPDSNAOXN Common = SPDSnaoxn";
				break;
			case ROP_SPDSONOXN:
				ropName = "SPDSONOXN Common = SPDSonoxn";
				break;
			case ROP_PSXN:
				ropName = "PSXN Common = PSxn";
				break;
			case ROP_SPDNOA:
				ropName = "SPDNOA Common = SPDnoa";
				break;
			case ROP_SPDSXOXN:
				ropName = "SPDSXOXN Common = SPDSxoxn";
				break;
			case ROP_SDPNAX:
				ropName = "SDPNAX Common = SDPnax";
				break;
			case ROP_PSDPOAXN:
				ropName = "PSDPOAXN Common = PSDPoaxn";
				break;
			case ROP_SDPOA:
				ropName = "SDPOA Common = SDPoa";
				break;
			case ROP_SPDOXN:
				ropName = "SPDOXN Common = SPDoxn";
				break;
			case ROP_DPSDXAX:
				ropName = "DPSDXAX Common = DPSDxax";
				break;
			case ROP_SPDSAOXN:
				ropName = "SPDSAOXN Common = SPDSaoxn";
				break;
			case ROP_SRCCOPY:
				ropName = "SRCCOPY Common = S";
				break;
			case ROP_SDPONO:
				ropName = "SDPONO Common = SDPono";
				break;
			case ROP_SDPNAO:
				ropName = "SDPNAO Common = SDPnao";
				break;
			case ROP_SPNO:
				ropName = "SPNO Common = SPno";
				break;
			case ROP_PSDNOA:
				ropName = "PSDNOA Common = PSDnoa";
				break;
			case ROP_PSDPXOXN:
				ropName = "PSDPXOXN Common = PSDPxoxn";
				break;
			case ROP_PDSNAX:
				ropName = "PDSNAX Common = PDSnax";
				break;
			case ROP_SPDSOAXN:
				ropName = "SPDSOAXN Common = SPDSoaxn";
				break;
			case ROP_SSPXPDXAX:
				ropName = "SSPXPDXAX Common = SSPxPDxax";
				break;
			case ROP_DPSANAN:
				ropName = "DPSANAN Common = DPSanan";
				break;
			case ROP_PSDPSAOXX:
				ropName = "PSDPSAOXX Common = PSDPSaoxx";
				break;
			case ROP_DPSXAN:
				ropName = "DPSXAN Common = DPSxan";
				break;
			case ROP_PDSPXAX:
				ropName = "PDSPXAX Common = PDSPxax";
				break;
			case ROP_SDPSAOXN:
				ropName = "SDPSAOXN Common = SDPSaoxn";
				break;
			case ROP_DPSDANAX:
				ropName = "DPSDANAX Common = DPSDanax";
				break;
			case ROP_SPXDSXAN:
				ropName = "SPXDSXAN Common = SPxDSxan";
				break;
			case ROP_SPDNAO:
				ropName = "SPDNAO Common = SPDnao";
				break;
			case ROP_SDNO:
				ropName = "SDNO Common = SDno";
				break;
			case ROP_SDPXO:
				ropName = "SDPXO Common = SDPxo";
				break;
			case ROP_SDPANO:
				ropName = "SDPANO Common = SDPano";
				break;
			case ROP_PDSOA:
				ropName = "PDSOA Common = PDSoa";
				break;
			case ROP_PDSOXN:
				ropName = "PDSOXN Common = PDSoxn";
				break;
			case ROP_DSPDXAX:
				ropName = "DSPDXAX Common = DSPDxax";
				break;
			case ROP_PSDPAOXN:
				ropName = "PSDPAOXN Common = PSDPaoxn";
				break;
			case ROP_SDPSXAX:
				ropName = "SDPSXAX Common = SDPSxax";
				break;
			case ROP_PDSPAOXN:
				ropName = "PDSPAOXN Common = PDSPaoxn";
				break;
			case ROP_SDPSANAX:
				ropName = "SDPSANAX Common = SDPSanax";
				break;
			case ROP_SPXPDXAN:
				ropName = "SPXPDXAN Common = SPxPDxan";
				break;
			case ROP_SSPXDSXAX:
				ropName = "SSPXDSXAX Common = SSPxDSxax";
				break;
			case ROP_DSPDSANAXXN:
				ropName = "DSPDSANAXXN Common = DSPDSanaxxn";
				break;
			case ROP_DPSAO:
				ropName = "DPSAO Common = DPSao";
				break;
			case ROP_DPSXNO:
				ropName = "DPSXNO Common = DPSxno";
				break;
			case ROP_SDPAO:
				ropName = "SDPAO Common = SDPao";
				break;
			case ROP_SDPXNO:
				ropName = "SDPXNO Common = SDPxno";
				break;
			case ROP_SRCPAINT:
				ropName = "SRCPAINT Common = DSo";
				break;
			case ROP_SDPNOO:
				ropName = "SDPNOO Common = SDPnoo";
				break;
			case ROP_PATCOPY:
				ropName = "PATCOPY Common = P";
				break;
			case ROP_PDSONO:
				ropName = "PDSONO Common = PDSono";
				break;
			case ROP_PDSNAO:
				ropName = "PDSNAO Common = PDSnao";
				break;
			case ROP_PSNO:
				ropName = "PSNO Common = PSno";
				break;
			case ROP_PSDNAO:
				ropName = "PSDNAO Common = PSDnao";
				break;
			case ROP_PDNO:
				ropName = "PDNO Common = PDno";
				break;
			case ROP_PDSXO:
				ropName = "PDSXO Common = PDSxo";
				break;
			case ROP_PDSANO:
				ropName = "PDSANO Common = PDSano";
				break;
			case ROP_PDSAO:
				ropName = "PDSAO Common = PDSao";
				break;
			case ROP_PDSXNO:
				ropName = "PDSXNO Common = PDSxno";
				break;
			case ROP_DPO:
				ropName = "DPO Common = DPo";
				break;
			case ROP_PATPAINT:
				ropName = "PATPAINT Common = DPSnoo";
				break;
			case ROP_PSO:
				ropName = "PSO Common = PSo";
				break;
			case ROP_PSDNOO:
				ropName = "PSDNOO Common = PSDnoo";
				break;
			case ROP_DPSOO:
				ropName = "DPSOO Common = DPSoo";
				break;
			case ROP_WHITENESS:
				ropName = "WHITENESS Common = 1";
				break;
		}
        // Returns null for any value outside 0 through 0xFF, including codes with higher bits set,
        // so a caller that concatenates the result gets the text null.
        return ropName;
    }
}
