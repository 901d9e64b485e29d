/*
 * Keeps a list of tile grids, each with a scale and a foreground level, and paints the visible
 * tiles of the grid that matches the current options. paintStack is the entry point. It clears
 * queued look-ahead requests and finds or creates the matching grid. It makes that grid current,
 * stopping the previous current grid, then requests, loads and paints every visible tile and
 * returns the lowest tile state it saw. When all visible tiles are ready, a look-ahead job queues
 * the unloaded ring of tiles around the view, and processRequest renders them on the job's thread.
 * A small image cache lets same-size buffers be reused, and clear bumps the version and disposes
 * every grid.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

class TileRenderer2 implements RequestListener {
    /**
     * Grids in least- to most-recently-used order: findStackByScale moves a hit to the end, and
     * createStack evicts from the front. Guarded by stackLock.
     */
    private final Vector tileStacks;
    /**
     * CachedImage entries available for reuse; cacheImage adds while fewer than seven are held,
     * and takeCachedImage and flushImages synchronize on this vector.
     */
    private final Vector imageCache;
    private final Object stackLock;
    /**
     * Guards the lazy creation of renderGroup and its shutdown.
     */
    private final Object groupLock;

    /**
     * Grid last painted by paintStack; swapped under currentStackLock.
     */
    private TileGrid currentStack;
    private final Object currentStackLock;

    private ViewRenderer viewer;

    private JobGroup renderGroup;

    /**
     * When false, paintTile draws only tiles the grid reports as loaded.
     */
    private boolean enabled;

    private volatile long lastAccess;

    /**
     * Content version of the rendition; bumped by clear() so that tiles rendered for an older
     * version are scheduled again.
     */
    private volatile long version = 1;
    /**
     * Created on demand by updateLookAheadJob; its queued TileRequest objects come back to this
     * object through processRequest.
     */
    private RequestHandlerJob lookAheadJob;

    private final Object lookAheadLock;
    private boolean lookAheadEnabled;

    public TileRenderer2(ViewRenderer viewer) {
        super();
        // createStack evicts while size exceeds MemoryDisplaySettings.stacks and then adds one, so
        // up to stacks + 1 grids are held.
        tileStacks = new Vector(MemoryDisplaySettings.stacks + 1);
        imageCache = new Vector();
        stackLock = new Object();
        groupLock = new Object();
        currentStack = null;
        currentStackLock = new Object();

        renderGroup = null;

        enabled = true;

        lastAccess = 0;
        lookAheadJob = null;
        lookAheadLock = new Object();
        lookAheadEnabled = true;

        // The null check runs after the fields are set; a null viewer throws
        // IllegalArgumentException.
        if (viewer == null) {
            throw new IllegalArgumentException("Empty Viewer");
        }
        this.viewer = viewer;
    }

    public final ViewRenderer getViewer() {
        return viewer;
    }

    public VueBean getVueBean() {
        return getViewer().getVueBean();
    }

    /**
     * Double-checked lazy creation under groupLock; the group is a child of the bean's root job
     * group.
     */
    public JobGroup getRenderGroup() {
        if (renderGroup == null) {
            synchronized (groupLock) {
                if (renderGroup == null) {
                    renderGroup = new JobGroup(getVueBean().getRootJobGroup(),
                            "Render", 3, 5);
                }
            }
        }
        return renderGroup;
    }

    /**
     * Stops the grid's work without removing it from tileStacks, so findStackByScale can still
     * return it later.
     */
    public void releaseStack(TileGrid st) {
        st.stopAll();
    }

    protected final Component getShareableComponent2() {
        return getVueBean().getShareableComponent();
    }

    /**
     * A null job marks the image as reusable at once, otherwise only once the job completes. When
     * more than six entries are already held, the image is flushed instead of kept.
     */
    public void cacheImage(Image img, Job job) {
        if (img == null) {
            return;
        }
        if (imageCache.size() > 6) {
            img.flush();
            img = null;
        } else {
            imageCache.addElement(new CachedImage(img, job));
        }
    }

    /**
     * Reuses a cached image of the same size if one exists, else allocates an ARGB buffer; any
     * allocation failure is rethrown as OutOfMemoryError. The image is put back into the cache for
     * later takers.
     */
    public void addBlankImage(int w, int h) {
        Image img = takeCachedImage(w, h);
        if (img == null) {
            try {
                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            } catch (Throwable e) {
                Messages.debugMsg("Failed to create image", e);
                throw new OutOfMemoryError();
            }
        }
        if (img != null) {
            cacheImage(img, null);
        }
    }

    /**
     * On a cache miss a new buffer is allocated only on a thread whose name contains "EventQueue";
     * on any other thread the result is null, and callers must handle that.
     */
    public Image obtainImage(int w, int h) {
        Image img = takeCachedImage(w, h);
        if (img == null) {
            if (Thread.currentThread().getName().indexOf("EventQueue") >= 0) {
                try {
                    img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                } catch (Throwable e) {
                    Messages.debugMsg("Failed to create image", e);
                    throw new OutOfMemoryError();
                }
            } else {
                Messages.debugMsg(1,
                        "avoiding creating new image(" + w + ", " + h + ")");
            }
        }
        return img;
    }

    /**
     * Returns the first finished entry with exactly w by h and removes it from the cache. On a
     * miss, flushImages drops every cached image of another size, so after resizing from 200x100
     * to 300x100 the old 200x100 buffers are released.
     */
    public Image takeCachedImage(int w, int h) {
        synchronized (imageCache) {
            Enumeration menu = imageCache.elements();
            while (menu.hasMoreElements()) {
                CachedImage ci = (CachedImage) menu.nextElement();
                if (ci.isDone()) {
                    Image img = ci.getImage();
                    if ((img.getWidth(null) == w) && (img.getHeight(null) == h)) {
                        imageCache.removeElement(ci);
                        return img;
                    }
                }
            }
        }
        flushImages(w, h);
        return null;
    }

    public void flushImages(int w, int h) {
        synchronized (imageCache) {
            // Walks backwards so removeElementAt does not shift entries not yet visited; images
            // whose job is still running are flushed too.
            for (int i = imageCache.size() - 1; i >= 0; i--) {
                CachedImage ci = (CachedImage) imageCache.elementAt(i);
                Image img = ci.getImage();
                if (img.getWidth(null) != w || img.getHeight(null) != h) {
                    Messages.debugMsg(210, "Flushing image");
                    img.flush();
                    imageCache.removeElementAt(i);
                }
            }
        }
    }

    private final Object getCurrentLock() {
        return currentStackLock;
    }

    private final TileGrid getCurrentStack() {
        synchronized (getCurrentLock()) {
            return currentStack;
        }
    }

    private final void setCurrentStack(TileGrid s) {
        synchronized (getCurrentLock()) {
            currentStack = s;
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Makes at most two attempts. A normal return ends after the first try, and the call to
     * discardExtraStacks only trims when the grid reports low memory. On OutOfMemoryError an
     * unforced request sets st_done to false, does one unforced discard and exits, returning
     * false. A forced request discards with force, runs a GC, and retries once before returning
     * false.
     */
    private final boolean generateTile(TileGrid st, RenderOptions opt,
            TileRenderer rt, int col, int row, Rect visible, boolean force)
            throws InterruptedException {
        boolean st_done = true;
        for (int count = 0; count < 2 && st_done; count++) {
            try {
                Messages.debugMsg(10,
                        "generating Tile [" + col + ", " + row + "], st = "
                                + st);
                st_done = st.requestTile(rt, opt, col, row, force);
                discardExtraStacks(st, visible, false);
                return st_done;
            } catch (OutOfMemoryError e) {
                Messages.debugMsg("error in createImageTile [" + col + ", "
                        + row + "]", (Throwable) e);
                if (!force) {
                    st_done = false;
                }
                discardExtraStacks(st, visible, st_done);
                System.gc();
                Messages.debugMsg("Free memory = "
                        + Runtime.getRuntime().freeMemory());
            }
        }
        return false;
    }

    /**
     * Missing tiles are skipped, and tiles already at STATE_READY are left alone; others are
     * marked visible and loaded.
     */
    private final void prepareTile(TileGrid st, TileRenderer rt,
            RenderOptions opt, int col, int row) throws InterruptedException {
        ImageTile tile = st.getTile(opt, col, row);
        if (tile != null && tile.getState() < TilePainter.STATE_READY) {
            tile.setVisible(true);
            st.loadTile(rt, opt, col, row);
        }
    }

    /**
     * Returns the drawn tile's state, or 0 (STATE_EMPTY) when nothing was drawn because there is
     * no Graphics, no tile or no image yet.
     */
    private final int paintTile(Graphics g, TileGrid st, RenderOptions opt,
            int col, int row) {
        Messages.debugMsg(30, "painting Tile [" + col + ", " + row + "]");
        if (!isEnabled() && !st.isTileLoaded(col, row)) {
            return 0;
        }
        int ret = 0;
        ImageTile tile = st.getTile(opt, col, row);
        if (g != null && tile != null && tile.getImage() != null) {
            // The render lock is taken outside the image lock, so the state and image read here
            // belong together.
            synchronized (tile.getRenderLock()) {
                synchronized (tile.getImageLock()) {
                    ret = tile.getState();
                    Color bg = null;
                    // With mode flag 1048576 the image is drawn over the options' background
                    // colour; otherwise bg stays null and transparent pixels leave what is
                    // underneath.
                    if (opt.isModeEnabled(1048576)) {
                        bg = opt.getBackgroundColor();
                    }
                    ViewTransform trans = new ViewTransform();
                    trans.setSource(opt.getSource());
                    trans.setPageSize(opt.getPageSize());
                    trans.setDestination(opt.getDestination());
                    // The tile's world range is mapped into device space and its rounded top-left
                    // corner is the draw point; a minimum of (12.6, 40.4) draws at (13, 40).
                    PAN_CtlRange tileRange = st.computeRange(col, row);
                    trans.transformForwardRangeInPlace(tileRange);
                    int x = (int) Math.rint(tileRange.min.x);
                    int y = (int) Math.rint(tileRange.min.y);
                    g.drawImage(tile.getImage(), x, y, bg, opt.getComponent());
                    // The outline colour switches to white when the bean's background is blue, so
                    // the outline stays visible.
                    if (Messages.isGraphicalDebugEnabled()) {
                        Color bu = g.getColor();
                        g.setColor(Color.blue.equals(getVueBean()
                                .getBackground()) ? Color.white : Color.blue);
                        g.drawRect(x, y, st.getTileWidth(), st.getTileHeight());
                        g.drawString("Tile " + col + ", " + row, x + 10, y + 20);
                        g.setColor(bu);
                    }
                }
            }
            return ret;
        }
        return ret;
    }

    /**
     * Returns the lowest state over the visible tiles; states 3, 1, 3 give 1 (STATE_QUEUED).
     * Throws InterruptedException when a missing tile cannot be generated even after the forced
     * retry.
     */
    public int paintStack(Graphics g, RenderOptions opt, TileRenderer rt)
            throws InterruptedException {
        cancelLookAhead();
        TileGrid st = createStack(opt);
        // The old grid is released only when a different grid becomes current; repainting the same
        // grid keeps its work running.
        synchronized (getCurrentLock()) {
            TileGrid current = getCurrentStack();
            if (current != null) {
                if (current != st) {
                    releaseStack(current);
                }
            }
            setCurrentStack(st);
        }
        st.interruptOutside(opt.getSource());
        Rect full = st.toTileRect(opt.getSource());
        int ret = TilePainter.STATE_READY;
        for (int col = full.left; col <= full.right; col++) {
            for (int row = full.top; row <= full.bottom; row++) {
                ImageTile tile = st.getTile(opt, col, row);
                // Only tiles the grid lacks are generated, with force true so memory is reclaimed
                // and the request retried once.
                if (tile == null && !generateTile(st, opt, rt, col, row, full, true)) {
                    throw new InterruptedException("Tile generation failed");
                }
                prepareTile(st, rt, opt, col, row);
                int cur = paintTile(g, st, opt, col, row);
                ret = cur < ret ? cur : ret;
            }
        }
        // Look-ahead waits until the whole view is ready, so it never competes with visible tiles.
        if (ret == TilePainter.STATE_READY) {
            scheduleLookAhead(st, opt, rt);
        }
        return ret;
    }

    /**
     * Called by scheduleLookAhead while it holds lookAheadLock. When look-ahead is disabled the
     * job is cancelled and dropped; otherwise one is created on the first call and added to the
     * render group.
     */
    private final void updateLookAheadJob() {

        if (!lookAheadEnabled) {
            synchronized (lookAheadLock) {
                if (lookAheadJob != null) {
                    lookAheadJob.cancel();
                }
                lookAheadJob = null;
            }
            return;
        }

        if (lookAheadJob == null) {
            lookAheadJob = new RequestHandlerJob("Look ahead", this);
            Messages.debugMsg("New look ahead job");
            getRenderGroup().add(lookAheadJob);
        }
    }

    private final void scheduleLookAhead(TileGrid st, RenderOptions opt,
            TileRenderer rt) {
        // no look ahead in this mode or without a page size
        if (opt.isModeEnabled(2097152)) {
            return;
        }
        if (opt.getPageSize() == null) {
            return;
        }
        synchronized (lookAheadLock) {
            updateLookAheadJob();
            if (lookAheadJob == null) {
                return;
            }
            // A completed job is kept, and no further look-ahead is queued once it has completed.
            if (lookAheadJob.isCompleted()) {
                return;
            }
        }

        // The visible tile rectangle is grown by one tile on each side and clipped to the page.
        // For visible columns 2..4 and rows 1..3 on a 0..10 page, this gives columns 1..5 and rows
        // 0..4. The first loop queues columns 1 and 5 for rows 1..3, and the second queues rows 0
        // and 4 across columns 1..5, so corners come only from the second loop.
        Rect visibleR = st.toTileRect(opt.getSource());
        Rect pageR = st.toTileRect(opt.getPageSize());

        int minX = Math.max(visibleR.left - 1, pageR.left);
        int maxX = Math.min(visibleR.right + 1, pageR.right);

        int minY = Math.max(visibleR.top - 1, pageR.top);
        int maxY = Math.min(visibleR.bottom + 1, pageR.bottom);

        // The one-second delay is set only before the first queued request; later calls pass 0,
        // which leaves the job's delay unchanged.
        int delay = 1000;

        // Skipped when both edges are the same column, which would otherwise queue each tile
        // twice; the row loop below has the same guard.
        if (minX != maxX) {
            for (int y = minY + 1; y < maxY; y++) {
                if (!st.isTileLoaded(minX, y)) {
                    addLookAheadRequest(opt, rt, minX, y, delay);
                    delay = 0;
                }
                if (!st.isTileLoaded(maxX, y)) {
                    addLookAheadRequest(opt, rt, maxX, y, delay);
                    delay = 0;
                }
            }
        }
        if (minY != maxY) {
            for (int x = minX; x <= maxX; x++) {
                if (!st.isTileLoaded(x, minY)) {
                    addLookAheadRequest(opt, rt, x, minY, delay);
                    delay = 0;
                }
                if (!st.isTileLoaded(x, maxY)) {
                    addLookAheadRequest(opt, rt, x, maxY, delay);
                    delay = 0;
                }
            }
        }
    }

    /**
     * Drops the queued requests but keeps the job for later scheduling.
     */
    private final void cancelLookAhead() {
        synchronized (lookAheadLock) {
            if (lookAheadJob != null) {
                lookAheadJob.clearQueue();
            }
        }
    }

    private final void cancelPendingLookAhead() {
        cancelLookAhead();
    }

    /** Current content version; tiles remember the version they were last scheduled for. */
    public long getVersion() {
        return version;
    }

    /**
     * Bumping the version makes tiles rendered for the old content count as stale. Passing -1 as
     * the size flushes every cached image whose size is known.
     */
    public void clear() {
        cancelPendingLookAhead();
        version++;
        synchronized (stackLock) {
            Enumeration menu = tileStacks.elements();
            while (menu.hasMoreElements()) {
                TileGrid s = (TileGrid) menu.nextElement();
                s.disposeTiles();
            }
            tileStacks.removeAllElements();
            flushImages(-1, -1);
        }
    }

    /**
     * After clearing, the render group is killed if it was ever created.
     */
    public void shutdown() {
        clear();
        synchronized (groupLock) {
            if (renderGroup != null) {
                renderGroup.kill(false);
            }
        }
    }

    /**
     * Stops work on every grid but keeps the grids, their tiles and the version.
     */
    public void suspend() {
        cancelPendingLookAhead();
        synchronized (stackLock) {
            Enumeration menu = tileStacks.elements();
            while (menu.hasMoreElements()) {
                TileGrid s = (TileGrid) menu.nextElement();
                s.stopAll();
            }
        }
    }

    /**
     * Returns true without discarding when memory is not low and force is off. Otherwise it trims
     * older grids, from least recently used, and removes any grid left with no tiles. The last
     * list entry is never visited. Unforced calls stop as soon as memory recovers. Finally it
     * trims the current grid outside oldVisible and returns that result.
     */
    private boolean discardExtraStacks(TileGrid current, Rect oldVisible,
            boolean force) {
        synchronized (stackLock) {
            if (!current.isLowMemory() && !force) {
                return true;
            }
            int index = 0;
            while (index < tileStacks.size() - 1) {
                TileGrid old = (TileGrid) tileStacks.elementAt(index);
                if (old.equals(current)) {
                    index++;
                    continue;
                }
                old.discardTilesOutside(null, force);
                if (old.getTileCount() == 0) {
                    tileStacks.removeElementAt(index);
                } else {
                    index++;
                }
                Messages.debugMsg(10,
                        "Discarded extra stack!!! size: "
                                + tileStacks.size());
                if (!force && !current.isLowMemory()) {
                    return true;
                }
            }
            Messages.debugMsg(50, "discarding tiles in current stack "
                    + current.getTileCount());
            return current.discardTilesOutside(oldVisible, force);
        }
    }

    /**
     * World units per device pixel across the width; a source 2000 wide shown on 500 pixels gives
     * 4.0. It returns 1.0 when either width is zero.
     */
    private final double computeScale(PAN_CtlRange src, Rectangle dst) {
        double scale = 1.0;
        if ((dst.width == 0) || (src.width() == 0.0)) {
            return scale;
        }
        return (src.width()) / dst.width;
    }

    private TileGrid findStack(RenderOptions opt) {
        double scale = computeScale(opt.getSource(), opt.getDestination()
                .toRectangle());
        return findStackByScale(scale, opt);
    }

    /**
     * Scales match within a relative 1e-3, so 4.003 matches 4.0 (ratio 1.00075). The level must
     * also equal the foreground when mode flag 256 is set, or -1 otherwise. A hit takes the exact
     * new scale and moves to the end of the list.
     */
    private TileGrid findStackByScale(double scale, RenderOptions opt) {
        if (scale == 0.0) {
            return null;
        }
        synchronized (stackLock) {
            Enumeration menu = tileStacks.elements();
            while (menu.hasMoreElements()) {
                TileGrid st = (TileGrid) menu.nextElement();
                if (Math.abs(st.getScale() / scale - 1.0) < 1e-3) {
                    int foreground = opt
                            .isModeEnabled(256) ? opt
                            .getForeground()
                            : -1;
                    if (foreground != st.getLevel()) {
                        continue;
                    }
                    st.setScale(scale);
                    // keep the most recently used stack at the end
                    if (tileStacks.lastIndexOf(st) != tileStacks.size() - 1) {
                        tileStacks.removeElement(st);
                        tileStacks.addElement(st);
                    }
                    return st;
                }
            }
        }
        return null;
    }

    /**
     * The lookup and the insertion share one stackLock section, so two painters cannot both create
     * a grid for the same scale.
     */
    private TileGrid createStack(RenderOptions opt) {
        PAN_CtlRange src = opt.getSource();
        Rectangle dst = opt.getDestination().toRectangle();
        synchronized (stackLock) {
            double scale = computeScale(src, dst);
            TileGrid st = findStackByScale(scale, opt);
            if (st != null) {
                return st;
            }
            Messages.debugMsg(30, "New stack!!!");
            while (tileStacks.size() > MemoryDisplaySettings.stacks) {
                TileGrid old = (TileGrid) tileStacks.firstElement();
                old.disposeTiles();
                tileStacks.removeElement(old);
                Messages.debugMsg(40, "Discarded extra stack!!!");
            }
            // The tile is the whole destination by default. A fraction above 1 divides it, so
            // 800x600 with 4 gives 200x150; a negative fraction multiplies it, so -2 gives
            // 1600x1200.
            Dimension tile = new Dimension(dst.width, dst.height);
            if (opt.getFraction() > 1) {
                double fraction = 1.0 / opt.getFraction();
                tile.width = (int) Math.rint(fraction * dst.width);
                tile.height = (int) Math.rint(fraction * dst.height);
            } else if (opt.getFraction() < 0) {
                tile.width = -dst.width * opt.getFraction();
                tile.height = -dst.height * opt.getFraction();
            }
            PAN_CtlRange baseTile = new PAN_CtlRange(dst.x, dst.y,
                    dst.x + tile.width, dst.y + tile.height);
            // The first tile's device rectangle is turned into world coordinates of the source;
            // the grid is built from this base tile.
            Util.deviceToWorld(baseTile, src, dst);
            int foreground = opt
                    .isModeEnabled(256) ? opt
                    .getForeground() : -1;
            Messages.debugMsg(50, "Creating new stack with dim = " + tile
                    + ", base tile = " + baseTile);
            st = new TileGrid(scale, foreground, baseTile, tile, this);
            tileStacks.addElement(st);
            return st;
        }
    }

    /**
     * Sums the memory usage each grid reports, under stackLock.
     */
    long getTotalMemory() {
        long size = 0;
        synchronized (stackLock) {
            for (int menu = 0; menu < tileStacks.size(); menu++) {
                TileGrid s = (TileGrid) tileStacks.elementAt(menu);
                size += s.getMemoryUsage();
            }
        }
        return size;
    }

    void setLookAheadEnabled(boolean enabled) {
        lookAheadEnabled = enabled;
    }

    /**
     * The delay is passed on only when positive, and the request is dropped when no look-ahead job
     * exists.
     */
    private void addLookAheadRequest(RenderOptions opt, TileRenderer rt,
            int col, int row, int delay) {
        TileRequest r = new TileRequest();
        r.options = opt;
        r.renderTask = rt;
        r.column = col;
        r.row = row;

        if (lookAheadJob != null) {
            if (delay > 0) {
                lookAheadJob.setDelay(delay);
            }
            lookAheadJob.addRequest(r);
            Messages.debugMsg(220, "Add lookahead request: " + r);
        }
    }

    /**
     * Runs on the look-ahead job's thread. It looks the grid up but never creates one, so requests
     * for an evicted grid do nothing. Generation is unforced. In threaded mode it polls every 100
     * ms until the tile is no longer active, so the job works on one tile at a time. Interruption
     * is logged and swallowed.
     */
    @Override
    public void processRequest(Object req) {
        TileRequest r = (TileRequest) req;
        TileGrid st = findStack(r.options);
        if (st != null) {
            Rect visible = st.toTileRect(r.options.getSource());
            try {
                generateTile(st, r.options, r.renderTask, r.column, r.row,
                        visible, false);
                long start = System.currentTimeMillis();
                if (r.options.isThreaded()) {
                    while (st.isTileActive(r.column, r.row)) {
                        Thread.sleep(100);
                        Messages.debugMsg(220,
                                "LA tile generation time: "
                                        + (System.currentTimeMillis() - start));
                    }
                }
            } catch (InterruptedException e) {
                Messages.debugMsg(30, "tile rendering got interrupted ["
                        + r.column + ", " + r.row + "]", (Throwable) e);
            }
        }
    }

    void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    long getLastAccess() {
        return lastAccess;
    }

    /**
     * Sums the tile counts of all grids.
     */
    int getTileCount() {
        int count = 0;
        Enumeration menu = tileStacks.elements();
        while (menu.hasMoreElements()) {
            TileGrid g = (TileGrid) menu.nextElement();
            count += g.getTileCount();
        }
        return count;
    }

    /**
     * One queued look-ahead tile: the options and renderer to use and the tile's column and row.
     */
    private class TileRequest {
        private RenderOptions options;
        private TileRenderer renderTask;
        private int column;
        private int row;

        private TileRequest() {
            options = null;
            renderTask = null;
            column = 0;
            row = 0;
        }

    }

    /**
     * Pairs a cached image with the job that may still be drawing into it.
     */
    private class CachedImage {

        private Image image;
        private Job job;

        CachedImage(Image img, Job j) {
            super();
            this.image = img;
            this.job = j;
        }

        /**
         * Reusable when no job was given or the job has completed.
         */
        private boolean isDone() {
            return job == null || job.isCompleted();
        }

        private Image getImage() {
            return image;
        }
    }
}
