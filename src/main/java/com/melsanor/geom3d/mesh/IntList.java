package com.melsanor.geom3d.mesh;

/**
* IntList is a specialized implementation of List that is eminently suited to
* dynamically resizing a list of int
*/
class IntList {
    /** The initial capacity of the array */
    private static final int DEFAULT_CAPACITY = 11;
    /** The growth factor of the array (how many elements to grow by) */
    private int growth;
    private int[] data;
    /** The actual number of elements in the list */
    private int size;

    /* CONSTRUCTORS ---------------------------------------------------------------------*/
    /**
     * Constructs a new IntList with the default capacity and the default growth
     */
    public IntList() {
        // The default growth equals the default capacity, so each resize adds 11 slots.
        this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
    }


    /**
     * Constructs a new IntList with the given initial capacity and given growth
     *
     * @param initialCapacity The intial capacity of the underlying array.
     *@param growth The growth size of the underlying array(Increase by how many)
     */
    public IntList(int initialCapacity, int growth) {
        data = new int[initialCapacity];
        this.growth = growth;
        size = 0;
    }


    /**
     * Appends the given value to the list.  The resizing of the array is done
     * auromatically.
     *
     * @param value The value to be appended to this list
     * @return boolean Always true
     */
    public boolean add(int value) {
        boolean result = true;

        /* Check to see if we need to resize */
        if (size >= data.length) {
            int[] tempObj = null;

            /* Resize the storage array */
            tempObj = new int[data.length + growth];

            /* Copy the old values over to the new object */
            System.arraycopy(data, 0, tempObj, 0, size);
            data = tempObj;
        }

        /* Add the object to the storage array */
        data[size] = value;
        size++;
        return result;
    }
    public int[] getData()
    {
    	// Returns the internal array. Its length can exceed size(), and a later add or trimToSize
    	// can replace it.
    	return data;
    }

    /**
     * Returns the int element of the storage array at the given position.
     *
     * @param index The index in the storage array of the desired element
     * @return int The element at the given index
     */
    public int get(int index) {
        int value = 0;
        if ((index >= 0) && (index < size)) {
            // An index out of range gives 0 instead of throwing, so a stored 0 cannot be told
            // apart from a bad index.
            value = data[index];
        }
        return value;
    }

    /**
     * Returns the number of element currently in the list
     *
     * @return int The size of the list
     */
    public int size() {
        return size;
    }

    /**
     * Resizes the data array to match the size of the stored values
     */
    public void trimToSize() {
        int[] tempObj = null;

        /* Only trim the objects!  If it's already trimmed then leave it alone! */
        if (size < data.length) {
            /* Resize the storage array */
            tempObj = new int[size];

            /* Copy the old values over to the new object */
            System.arraycopy(data, 0, tempObj, 0, size);
            data = tempObj;
        }
    }

}
