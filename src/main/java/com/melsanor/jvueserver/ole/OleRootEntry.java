package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * <p>Holds a ole root entry, the first entry in an Ole compound document.</p>
 *
 */
public class OleRootEntry extends OleDataEntry {

    /**
     * Default constructor
     *
     * @param aBlockList      the OleBlockProducer the data entry lives in
     * @param aMiniBlockList  the OleBlockSequencer of the data entry
     * @param aBlockIndex     the index of the first block in the blockChain
     * @throws java.io.IOException when reading the Ole root entry occurs
     */
    public OleRootEntry(final OleBlockProducer aBlockList,
        final OleBlockSequencer aMiniBlockList,
        final int aBlockIndex) throws IOException {
        // Each directory entry is read as a fixed 128-byte data element, so property index n maps
        // to element n of this entry's chain.
        super(aBlockList, aMiniBlockList, aBlockIndex, 128);
    }

    /**
     * Gets the i-th Property in this Ole Root Entry.
     *
     * @param anIndex the index of the Property
     * @return the i-th Ole Property
     * @throws java.io.IOException when reading the property occurs
     */
    private OleProperty getProperty(final int anIndex) throws IOException {
        // The stream covers only the bytes of element anIndex; an out-of-range index surfaces from
        // here as an exception, not as a null.
        LittleEndianInputStream inputStream = getDataElementInputStream(anIndex);
        OleProperty toReturn = new OleProperty(anIndex);
        toReturn.read(inputStream);
        return toReturn;
    }

    /**
     * Gets the 1st OleProperty from the OleRootEntry.
     *
     * @return the OleProperty
     * @throws java.io.IOException when reading the property occurs
     */
    public OleProperty getProperty() throws IOException {
        return(getProperty(0));
    }

    /**
     * Gets all properties of a root entry.
     *
     * @return array of OleProperty instances
     * @throws java.io.IOException when reading the property occurs
     */
    public OleProperty[] getProperties(final OleProperty aProperty) throws IOException {
        // Only a storage with a child pointer has members; for a stream or a leaf storage the
        // caller gets null rather than an empty array.
        if ((aProperty.getDirectoryIndex() == -1) || (!aProperty.isStorage())) {
            return(null);
        } else {
            return(getProperties(aProperty.getDirectoryIndex()));
        }
    }

    /**
     * Gets all properties of a root entry.
     *
     * @return array of OleProperty instances
     * @throws java.io.IOException when reading the property occurs
     */
    private OleProperty[] getProperties(int aStartIndex) throws IOException {
        // The start property is the child pointed to by the storage; its previous/next links form
        // the tree of its siblings, which is walked in full.
        Vector allProperties = new Vector();
        OleProperty startProperty = getProperty(aStartIndex);
        allProperties.addElement(startProperty);
        // The start index is seeded as visited so a link back to it cannot add it twice.
        Set visited = new HashSet();
        visited.add(Integer.valueOf(aStartIndex));
        allProperties = addSiblings(allProperties, startProperty, visited);
        // The start property is always added first, so this size check never returns null here.
        if (allProperties.size() < 1) {
            return(null);
        }
        OleProperty[] toReturn = new OleProperty[allProperties.size()];
        allProperties.copyInto(toReturn);
        return(toReturn);
    }

    /**
     * Adds all the siblings of a property to a Vector
     *
     * @param aProperty is the property to add the siblings of
     * @param aVector is the vector to add all the siblings to
     * @return  a Vector which has been containing the siblings
     * @throws java.io.IOException while reading the siblings
     *         occurs
     */
    private Vector addSiblings(final Vector aVector, final OleProperty aProperty) throws IOException {
        // Starts a fresh visited set, so cycles are cut only within this one walk.
        return addSiblings(aVector, aProperty, new HashSet());
    }

    /**
     * Walks the previous/next links recursively; Set.add returns false for an index already seen,
     * which both skips duplicates and stops looping links in a corrupt file.
     */
    private Vector addSiblings(final Vector aVector, final OleProperty aProperty, final Set aVisited) throws IOException {
        Vector toReturn = aVector;
        if (aProperty.getPreviousPPSIndex() != -1
            && aVisited.add(Integer.valueOf(aProperty.getPreviousPPSIndex()))) {
            OleProperty previousProperty = getProperty(aProperty.getPreviousPPSIndex());
            if (previousProperty != null) {
                // Previous siblings go to the front and next siblings to the end, so the result
                // follows the link order left to right. Recursion depth grows with the chain
                // length.
                toReturn.insertElementAt(previousProperty, 0);
                toReturn = addSiblings(toReturn, previousProperty, aVisited);
            }
        }
        if (aProperty.getNextPPSIndex() != -1
            && aVisited.add(Integer.valueOf(aProperty.getNextPPSIndex()))) {
            OleProperty nextProperty = getProperty(aProperty.getNextPPSIndex());
            if (nextProperty != null) {
                toReturn.addElement(nextProperty);
                toReturn = addSiblings(toReturn, nextProperty, aVisited);
            }
        }
        return(toReturn);
    }

    /**
     * Prints the properties of the Ole root entry to the
     * shell.
     *
     * @throws java.io.IOException when reading one of the properties
     *         occurs
     */
    public void listProperties() throws IOException {
        listProperties(0);
    }

    /**
     * Prints the properties of the Ole dataEntry from the
     * given index.
     *
     * @param anIndex is the index to start
     * @throws java.io.IOException when reading one of the properties
     *         occurs
     */
    public void listProperties(final int anIndex) throws IOException {
        // The start index is marked visited up front, so a link back to it is not printed again.
        Set visited = new HashSet();
        visited.add(Integer.valueOf(anIndex));
        listProperties(anIndex, visited);
    }

    private void listProperties(final int anIndex, final Set aVisited) throws IOException {
        OleProperty property = getProperty(anIndex);
        System.out.println("Property[" + anIndex + "]=" + property);
        if (property.getPreviousPPSIndex() != -1
            && aVisited.add(Integer.valueOf(property.getPreviousPPSIndex()))) {
            System.out.println("Previous = ");
            listProperties(property.getPreviousPPSIndex(), aVisited);
        }
        if (property.getNextPPSIndex() != -1
            && aVisited.add(Integer.valueOf(property.getNextPPSIndex()))) {
            System.out.println("Next = ");
            listProperties(property.getNextPPSIndex(), aVisited);
        }
        // Unlike addSiblings, this walk also descends into child storages, printing the whole
        // subtree under the index.
        if (property.getDirectoryIndex() != -1
            && aVisited.add(Integer.valueOf(property.getDirectoryIndex()))) {
            System.out.println("Directory = ");
            listProperties(property.getDirectoryIndex(), aVisited);
        }
    }
}
