package com.melsanor.core;

/**
 * Description :
 * <code>PAN_InfoConstants</code> is an interface that defines constants for various file types.
 */
public interface PAN_InfoConstants
{
    /**
     * Unknown file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_UnknownFile = 0;
    /**
     * Raster file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_RasterFile = 1;
    /**
     * Vector file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_VectorFile = 2;
    /**
     * Database file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_DatabaseFile = 3;
    /**
     * Spreadsheet file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_SpreadsheetFile = 4;
    /**
     * Document file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_DocumentFile = 5;
    /**
     * Archive file type.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getFileType()
     */
    int PAN_ArchiveFile = 6;
    /**
     * Monochrome raster.
     *
     * @see com.melsanor.core.PAN_CtlRasterFileInfo#getParams()
     */
    int PAN_RasterMonochrome = 0x0008;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_EDAT = 0x00000001;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_WMF = 0x00000002;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_OWNBACKGROUND = 0x00000080;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_RGB_COLORS = 0x00000100;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_FROZENLAYERS = 0x00000200;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_SHADEDVIEW = 0x00000400;
    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_VSCROLLPAGE = 0x00000800;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_2DAND3DPAGES = 0x00020000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_WMFTOEMF = 0x00040000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_ECAD_SCHEMATIC = 0x00080000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_ECAD_PCB = 0x00100000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_ECAD_ARTWORK = 0x01000000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_VECTORAUTOZOOMFIT = 0x02000000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_VECTORVIEWPOINT = 0x00200000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_NOPRINT = 0x20000000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_NOCOPY = 0x40000000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_PASSWORDPROTECTED = 0x80000000;

    /**
     * File hint content.
     *
     * @see com.melsanor.core.PAN_CtlVectorFileInfo#getFileHints()
     */
    int CTL_FILE_HINT_VECTORNOTRISTRIP = 0x00400000;
}
