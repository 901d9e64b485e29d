package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * The design information of an ECAD document: its designs, with their reference designators
 * (gates, pins) and nets, and the pages they are on.
 */
public interface EDADesignInfo {

    /**
     * Counts every page of the document, schematic and PCB alike.
     */
    public int getNumPages();

    public String getPageName(int pageNumber);

    /**
     * Returns the designs (Design).
     */
    public Enumeration getDesigns();

    /** One design of the document. */
    public interface Design {

        public String getName();

        /**
         * A design can span several schematic pages but has only one PCB page and one 3D PCB page.
         */
        public int[] getSchematicPages();

        public int getPCBPage();

        public int getPCB3DPage();

        /**
         * Returns the reference designators (RefDes).
         */
        public Enumeration getRefDeses();

        /**
         * Returns the nets (Net).
         */
        public Enumeration getNets();
    }

    /** A reference designator (component) of a design. */
    public interface RefDes {

        public String getName();

        /**
         * Returns the gates (Gate).
         */
        public Enumeration getGates();
    }

    /** A gate of a component, on one schematic page. */
    public interface Gate {

        public String getName();

        public String[] getPins();

        /**
         * The schematic page this gate is drawn on.
         */
        public int getPage();
    }

    /** A net of a design. */
    public interface Net {

        public String getName();

        /**
         * Returns the pages the net is on.
         */
        public int[] getPages();

        /**
         * Returns the pins of the net on a page.
         */
        public String[] getPins(int page);
    }
}
