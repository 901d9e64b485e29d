package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Profile;

/**
 * {@link RenderOptions2} encapsulates all the options used application wide.
 */
public class RenderOptions2 {

    public static final int DEFAULT_LOW_PRIORITY = 25;
    public static final int DEFAULT_PMI_LOW_PRIORITY = 4;

    // Default settings
    static final int DEFAULT_MAX_POLYGON_REQUEST = 100000;

    static final int DEFAULT_MIN_POLYGON_REQUEST = 100;

    // highest to last
    static final int[] POLYGON_THRESHOLDS = new int[] { 1, 1000, 20000, 100000, 200000 };

    static final int DEFAULT_TIMEOUT_MS = 5000;

    public static final int DEFAULT_MAX_DOWNLOAD_TIME = 5;

    static final int DEFAULT_MIN_RESOLUTION = 3;

    /**
     * Derived from the minimum: 3 + 2 = 5. Changing DEFAULT_MIN_RESOLUTION moves this and the two
     * values below it as well.
     */
    static final int DEFAULT_MAX_RESOLUTION = DEFAULT_MIN_RESOLUTION + 2;

    /**
     * 3 - 1 = 2, one below the minimum resolution.
     */
    static final int DEFAULT_MESH_RESOLUTION = DEFAULT_MIN_RESOLUTION - 1;

    static final int DEFAULT_TRI_STRIP_MIN_POLYGONS = 32;

    /**
     * Integer.MAX_VALUE means no configured limit. loadOptions still clamps it to 60% of the heap.
     */
    static final int DEFAULT_MEMORY_MAX_SIZE = Integer.MAX_VALUE;

    static final boolean DEFAULT_OPTIMIZE_DISPLAY_LISTS = true;

    static final int DEFAULT_PREFERRED_FRAME_RATE = 0;

    static final int DEFAULT_LEVEL_STEP = 3;

    /**
     * 3 + 4 = 7.
     */
    static final int MAX_FAST_LEVEL = DEFAULT_MIN_RESOLUTION + 4;

    public static final int DEFAULT_MAX_LOD_LEVEL = 25;

    public static final double MIN_PROJECTED_RATIO = 0.01;

    private Profile profile;

    private boolean loaded;

    // Cached maximum heap size in bytes
    private static long maxHeap = -1;

    private boolean optimizeDisplayLists;

    private int meshResolution;

    private int memoryMaxSize;

    private boolean useMeshCache;

    private int triStripMinPolygons;

    private int maxPolygonRequest;

    private int minPolygonRequest;

    private boolean policyManager;

    private int maxDownloadTime;

    private int lodOverride;

    private int preferredFrameRate;

    private int lodCap;

    private int lowPriority;

    private int pmiLowPriority;

    /**
     * Creates a RenderOptions2 object.
     */
    public RenderOptions2() {

        loaded = false;

        lowPriority = DEFAULT_LOW_PRIORITY;
        pmiLowPriority = DEFAULT_PMI_LOW_PRIORITY;

        optimizeDisplayLists = false;
        meshResolution = DEFAULT_MESH_RESOLUTION;
        memoryMaxSize = DEFAULT_MEMORY_MAX_SIZE;
        useMeshCache = true;
        triStripMinPolygons = DEFAULT_TRI_STRIP_MIN_POLYGONS;
        maxPolygonRequest = DEFAULT_MAX_POLYGON_REQUEST;
        minPolygonRequest = DEFAULT_MIN_POLYGON_REQUEST;
        policyManager = false;
        maxDownloadTime = DEFAULT_MAX_DOWNLOAD_TIME;
        // -1 means no LOD override has been set.
        lodOverride = -1;
        // The starting frame rate is DEFAULT_LEVEL_STEP + DEFAULT_MESH_RESOLUTION, 3 + 2 = 5, not
        // DEFAULT_PREFERRED_FRAME_RATE. A loaded profile replaces it with its own value, which
        // falls back to 0.
        preferredFrameRate = DEFAULT_LEVEL_STEP + DEFAULT_MESH_RESOLUTION;
        // -1 means no LOD cap has been set.
        lodCap = -1;
    }

    /**
     * Set a Profile object to load options from
     * 
     * @param newProfile the Profile object for loading options
     */
    public void setProfile(final Profile newProfile) {
        profile = newProfile;
    }

    /**
     * Get the Profile object being used to load options
     * 
     * @return the Profile object being used to load options
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * Loads all instance of options one by one, which are not previously loaded, and maintains them in the option class
     * and possible to use in future.
     */
    public void loadOptions() {
        // Without a profile nothing is loaded, and loaded stays false so a later call can still
        // load everything once a profile is set.
        if (profile == null) {
            return;
        }
        if (!loaded) {
            // Marked loaded before the reads, so the once-only block below runs a single time per
            // instance even if a later read throws.
            loaded = true;

            // The following options are not changeable per draw call
            set3DPolicyManager(profile.getBoolean("Options", "3DPolicyManager", true));
            // setMinPolygonRequest checks the argument, so a profile value of 0 or less is not
            // stored; it falls back to the default instead of throwing here.
            int minPolygons = profile.getInteger("Options", "MinPolygonRequest", DEFAULT_MIN_POLYGON_REQUEST);
            setMinPolygonRequest(minPolygons > 0 ? minPolygons : DEFAULT_MIN_POLYGON_REQUEST);
            setMaxPolygonRequest(profile.getInteger("Options", "MaxPolygonRequest", DEFAULT_MAX_POLYGON_REQUEST));
            setMaxDownloadTime(profile.getInteger("Options", "MaxDownloadTime", DEFAULT_MAX_DOWNLOAD_TIME));
            setUseMeshCache(profile.getBoolean("Options", "UseMeshCache", true));

            // A negative profile value is treated as unset and falls back to the unlimited
            // default.
            int maxSize = profile.getInteger("Options", "MemoryMaxSize", DEFAULT_MEMORY_MAX_SIZE);
            if (maxSize < 0) {
                maxSize = DEFAULT_MEMORY_MAX_SIZE;
            }

            // Caps memory at 60% of the max heap. Example: a 1,000,000,000 byte heap gives a cap
            // of 600,000,000. The int cast overflows only for heaps above about 3.5 GB.
            setMemoryMaxSize(Math.min(maxSize, (int) (getMaxHeap() * 0.6)));
            setTriStripMinPolygons(profile
                    .getInteger("Options", "TriStripMinNumPolygons", DEFAULT_TRI_STRIP_MIN_POLYGONS));
            setLowPriority(profile.getInteger("Options", "LowPriority", DEFAULT_LOW_PRIORITY));
            setPmiLowPriority(profile.getInteger("Options", "PMILowPriority", DEFAULT_PMI_LOW_PRIORITY));
            optimizeDisplayLists = profile.getBoolean("Options", "OptimizeDisplayLists",
                    DEFAULT_OPTIMIZE_DISPLAY_LISTS);
        }
        // These two options are outside the loaded guard, so they are re-read from the profile on
        // every call. Mesh resolution is capped at DEFAULT_MAX_RESOLUTION, which is 5.
        setMeshResolution(Math.min(profile.getInteger("Options", "DefaultMeshResolution", DEFAULT_MESH_RESOLUTION),
                DEFAULT_MAX_RESOLUTION));
        setPreferredFrameRate(profile.getInteger("Options", "PreferredFrameRate", DEFAULT_PREFERRED_FRAME_RATE));
    }

    /**
     * Amount of available memory, while maintaining application max size.
     * 
     * @return memory available for use
     */
    long getAvailableMemory() {
        return Math.max(getMemoryMaxSize() - getTotalMemory() + getFreeMemory(), 0);
    }

    /**
     * Amount of available heap for use
     */
    static long getAvailableHeap() {
        return getMaxHeap() - getTotalMemory() + getFreeMemory();
    }

    /**
     * Amount of memory that is in use
     */
    static long getUsedMemory() {
        return getTotalMemory() - getFreeMemory();
    }

    /**
     * Amount of Free Memory
     */
    static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Amount of Total Memory
     */
    static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Amount of Max Heap
     */
    static long getMaxHeap() {
        if (maxHeap == -1) {
            maxHeap = Runtime.getRuntime().maxMemory();
        }
        return maxHeap;
    }

    /**
     * Minimum number of polygons for triangle strips
     * 
     * @param newTriStripMinPolygons minimum number of polygons
     */
    public void setTriStripMinPolygons(final int newTriStripMinPolygons) {
        triStripMinPolygons = newTriStripMinPolygons;
    }

    /**
     * Minimum number of polygons for triangle strips
     * 
     * @return triStripMinPolygons minimum number of polygons
     */
    public int getTriStripMinPolygons() {
        return triStripMinPolygons;
    }

    /**
     * Maximum number of polygons per mesh
     * 
     * @param newMaxPolygonRequest maximum number of polygons
     */
    public void setMaxPolygonRequest(final int newMaxPolygonRequest) {
        maxPolygonRequest = newMaxPolygonRequest;
    }

    /**
     * Maximum number of polygons per mesh
     * 
     * @return maxPolygonRequest maximum number of polygons
     */
    public int getMaxPolygonRequest() {
        return maxPolygonRequest;
    }

    /**
     * Minimum number of polygons per mesh
     * 
     * @param newMinPolygonRequest minimum number of polygons
     */
    public void setMinPolygonRequest(final int newMinPolygonRequest) {
        if (newMinPolygonRequest <= 0) {
            throw new IllegalArgumentException("Min polygons request must be greater than 0.");
        }
        this.minPolygonRequest = newMinPolygonRequest;
    }

    /**
     * Minimum number of polygons per mesh
     * 
     * @return minPolygonRequest minimum number of polygons
     */
    public int getMinPolygonRequest() {
        return minPolygonRequest;
    }

    /**
     * 3D policy manager flag
     * 
     * @return flag indicating whether the 3D policy manager is enabled
     */
    public boolean get3DPolicyManager() {
        return policyManager;
    }

    /**
     * Sets the 3D policy manager flag
     * 
     * @param newOne true/false flag indicating whether the 3D policy manager is enabled
     */
    public void set3DPolicyManager(final boolean newOne) {
        policyManager = newOne;
    }

    /**
     * True/false indicating whether meshes should be cached in memory while rendering
     * 
     * @param newOne true/false indicating whether meshes should be cached in memory while rendering
     */
    public void setUseMeshCache(final boolean newOne) {
        useMeshCache = newOne;
    }

    /**
     * True/false indicating whether meshes should be cached in memory while rendering
     * 
     * @return useMeshCache true/false indicating whether meshes should be cached in memory while rendering
     */
    public boolean getUseMeshCache() {
        return useMeshCache;
    }

    /**
     * Maximum size for the memory in use
     * 
     * @param newMemoryMaxSize number of bytes maximum for the memory in use
     */
    public void setMemoryMaxSize(final int newMemoryMaxSize) {
        memoryMaxSize = newMemoryMaxSize;
    }

    /**
     * Maximum size for the memory in use
     * 
     * @return memoryMaxSize number of bytes maximum for the memory in use
     */
    public int getMemoryMaxSize() {
        return memoryMaxSize;
    }

    /**
     * Default mesh resolution value
     * 
     * @param newOne mesh resolution value
     */
    public void setMeshResolution(final int newOne) {
        meshResolution = newOne;
    }

    /**
     * Default mesh resolution value
     * 
     * @return meshResolution mesh resolution value
     */
    public int getMeshResolution() {
        return meshResolution;
    }

    /**
     * Value to set dynamic Level Of Detail
     * 
     * @param newOne level of detail value
     */
    public void setLodOverride(final int newOne) {
        lodOverride = newOne;
    }

    /**
     * Value to indicate if Level Of Detail has been set
     * 
     * @return lodOverride level of detail value
     */
    public int getLodOverride() {
        return lodOverride;
    }

    /**
     * Maximum time to download a mesh
     * 
     * @param newOne maximum time to download a mesh
     */
    public void setMaxDownloadTime(final int newOne) {
        maxDownloadTime = newOne;
    }

    /**
     * Maximum time to download a mesh
     * 
     * @return maxDownloadTime maximum download time
     */
    public int getMaxDownloadTime() {
        return maxDownloadTime;
    }

    /**
     * Value of the desired frame rate
     * 
     * @param newOne desired frame rate
     */
    public void setPreferredFrameRate(final int newOne) {
        preferredFrameRate = newOne;
    }

    /**
     * Value of the desired frame rate
     * 
     * @return preferredFrameRate desired frame rate
     */
    public int getPreferredFrameRate() {
        return preferredFrameRate;
    }

    /**
     * Value set for the Level Of Detail cap
     * 
     * @param newOne value for the Level Of Detail cap
     */
    public void setLodCap(final int newOne) {
        lodCap = newOne;
    }

    /**
     * Value set for the Level Of Detail cap
     * 
     * @return lodCap value for the Level Of Detail cap
     */
    public int getLodCap() {
        return lodCap;
    }

    /**
     * 
     * set low priority limit.
     * 
     * @param priority level.
     */
    public void setLowPriority(final int priority) {
        this.lowPriority = priority;
    }

    /**
     * get low priority limit.
     * 
     * @return int - priority level
     */
    public int getLowPriority() {
        return lowPriority;
    }

    /**
     * 
     * set low pmi priority limit.
     * 
     * @param pmiPriority level.
     */
    public void setPmiLowPriority(final int pmiPriority) {
        this.pmiLowPriority = pmiPriority;
    }

    /**
     * get low pmi priority limit.
     * 
     * @return int - pmi priority level
     */
    public int getPmiLowPriority() {
        return pmiLowPriority;
    }

    /**
     * get optimizeDisplayLists property.
     * 
     * @return the value of property optimizeDisplayLists
     */

    public boolean isOptimizeDisplayLists() {
        return optimizeDisplayLists;
    }
}
