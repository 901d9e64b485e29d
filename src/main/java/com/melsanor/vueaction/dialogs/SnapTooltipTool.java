/*
 * Shows a tooltip and a highlight for the snap target under the mouse in a 2D view. mouseMoved
 * records the event under the lock and posts one reusable job, which resolves a hit with
 * findSnapHit and passes it to applySnapHit to highlight it and show or hide the tip. When the
 * closest hit has no point yet and the hit mode is positive, it is parked as the pending hit. A
 * model event of type 3 then attaches entity data to it, moves it to the posted hit and reposts
 * the job, which shows it. lastMouseEvent, pendingHit and postedHit are shared between these paths
 * and are only changed inside the lock. The constructor registers the tool as a file and model
 * listener, so releaseTip or detachListeners must be called to unregister it.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.gui.STooltipManager;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class SnapTooltipTool implements VueFileListener, VueModelListener {

   private static final int TIP_REFRESH_MS = 750;

   /**
    * Returned by getTipTimeout, which subclasses can override instead of this constant.
    */
   private static final int TIP_TIMEOUT_MS = 3000;

   private static final int DEFAULT_TOLERANCE = 100;

   //
   // tooltip tool
   private int snapTolerance = DEFAULT_TOLERANCE;
   /**
    * Passed unchanged to the tooltip manager by showTip.
    */
   private int tipMode = 0;
   /**
    * When false, applySnapHit neither highlights nor unhighlights, but it still shows or hides the
    * tip.
    */
   private boolean snapEnabled = true;
   /**
    * Guards lastMouseEvent, pendingHit and postedHit, which the mouse handler, the posted job and
    * the model and file listeners all touch.
    */
   private Object lock = new Object();

   //
   // snap object and graphic
   private PAN_CtlPoint snapPoint = null;
   /**
    * Geometry of the last applied hit, unhighlighted when the snap point moves or another geometry
    * is highlighted.
    */
   private Pan2DGeometry snapGeometry = null;

   //
   // tool settings
   private boolean active = true;

   private SnapHighlighter highlighter =  null;
   private VueFrame frame = null;
   private VueBean bean = null;

   //
   // snap definition
   // - hit mode
   private int hitMode = 1;
   // - snap layers
   private String[] layers = null;

   //
   // snap filter
   // -- snap allowed...
   private boolean filtering = false;
   // -- snap mode
   private int snapFilter = 0;
   // -- kinds of points snapped to (end, mid, center point bits)
   private int snapMode = 0;

   //
   // geometry vs. point mode
   boolean geometryMode = false;

   //
   // entity handle snap mode
   private boolean handleSnap = true;

   /*******************************************************
    *******************************************************
    **  implementation  **************************************
    *******************************************************
    *******************************************************/

   public SnapTooltipTool(VueFrame frame, VueBean bean) {
      this.frame = frame;
      this.bean = bean;

      this.highlighter =  new SnapHighlighter(bean);

      // The broadcaster keeps a reference to this tool until detachListeners removes both
      // registrations.
      bean.getVueEventBroadcaster().addFileListener(this);
      bean.getVueEventBroadcaster().addModelListener(this);
   }

   protected SnapHighlighter getHighlighter() {
      return highlighter;
   }

   public VueBean getBean() {
      return bean;
   }

   public void detachListeners() {
      getBean().getVueEventBroadcaster().removeFileListener(this);
      getBean().getVueEventBroadcaster().removeModelListener(this);
   }

   /**
    * Hides the tip and stops listening, when the tool is no longer used.
    */
   public void releaseTip() {
      hideTip();
      detachListeners();
   }

   /**
    * Values 0 to 4 are tested by the isXMode helpers. Only path and poly mode change how
    * findSnapHit filters hits.
    */
   protected int getMode() {
      return mode;
   }

   protected boolean isIdleMode() {
      return getMode() == 0;
   }

   protected boolean isLineMode() {
      return getMode() == 1;
   }

   protected boolean isPathMode() {
      return getMode() == 2;
   }

   protected boolean isPolyMode() {
      return getMode() == 3;
   }

   protected boolean isAreaMode() {
      return getMode() == 4;
   }

   private int mode = 0;

   public void setMode(int mode) {
      this.mode = mode;
   }

   protected String[] getLayers() {
      return layers;
   }

   public void setLayers(String[] layers) {
      this.layers = layers;
   }

   public void setFiltering(boolean filtering) {
      this.filtering = filtering;
   }

   protected boolean isFiltering() {
      return filtering;
   }

   public void setSnapFilter(int filter) {
      this.snapFilter = filter;
   }

   public int getSnapFilter() {
      return snapFilter;
   }

   public void setSnapMode(int snapMode) {
      this.snapMode = snapMode;
   }

   /**
    * Shows or hides the snap aperture around the highlighted points when they are drawn again.
    */
   public void setToleranceCircles(boolean show) {
      getHighlighter().setToleranceCircles(show);
   }

   protected boolean isGeometryMode() {
      return geometryMode;
   }

   public void setGeometryMode(boolean geometryMode) {
      this.geometryMode = geometryMode;
   }

   protected void onTipReset() {
      // nothing
   }

   protected int getHitMode() {
      return hitMode;
   }

   public void setHitMode(int hitMode) {
      this.hitMode = hitMode;
   }

   /**
    * Builds a new point from p and converts that point in place, so the caller's Point is not
    * altered.
    */
   protected PAN_CtlPoint clientToWorldPoint(Point p) {
      PAN_CtlPoint ptWorld = new PAN_CtlPoint(p);
      getBean().clientToWorld(ptWorld);
      return ptWorld;
   }

   /**
    * Adds the source component's screen origin to the event's component-relative coordinates.
    */
   private Point toScreenPoint(MouseEvent e) {
      Component comp = e.getComponent();
      Point xy = comp.getLocationOnScreen();
      Point screenPoint = new Point(e.getX(), e.getY());
      screenPoint.translate(xy.x, xy.y);
      return screenPoint;
   }

   /**
    * Subtracts the client area's screen origin, so events from any component map to client pixels.
    * getLocationOnScreen throws if either component is not showing.
    */
   protected Point toClientPoint(MouseEvent e) {
      Point p = toScreenPoint(e);
      Point xy = getBean().getClientArea().getLocationOnScreen();
      p.translate(-xy.x, -xy.y);
      return p;
   }

   public void mouseMoved(MouseEvent e)
   {
      // showTip consumes the event it placed a tip for, so a consumed event is never processed
      // twice.
      if (e.isConsumed()) {
         return;
      }

      if (isActive()) {
         // Clearing both hits keeps a result from the previous mouse position from being shown.
         // The job then does a fresh lookup for this event.
         synchronized (lock) {
            lastMouseEvent = e;
            pendingHit = null;
            postedHit = null;
         }
         // The same Runnable instance is posted every time under job id 2.
         getBean().getMouseToolManager().setPostedJob(2, getPointListener());
      }
   }

   protected PAN_CtlPoint getSnapPoint() {
      return snapPoint;
   }

   protected void clearSnapPoint() {
      this.snapPoint = null;
   }

   protected void clearSnapGeometry() {
      this.snapGeometry = null;
   }

   /**
    * Deactivating forgets the snap point and geometry but leaves the tip and any highlight as they
    * are.
    */
   protected void setActive(boolean active) {
      this.active = active;

      if (active== false) {
         clearSnapPoint();
         clearSnapGeometry();
      }
   }

   protected boolean isActive() {
      return this.active;
   }

   private MouseEvent lastMouseEvent = null;
   /**
    * A hit made ready by processPostedHit, consumed by the next run of the posted job.
    */
   private Pan2DHitInfo postedHit = null;




   /**
    * Created once by getPointListener and reused for every post.
    */
   private Runnable postedJob = null;

   private Runnable getPointListener() {
      if (postedJob == null) {
         postedJob = new Runnable() {
            public void run() {
               synchronized (lock) {
                  // The tip was already shown for this event, or another handler consumed it, so
                  // any posted hit is dropped.
                  if (lastMouseEvent.isConsumed()) {
                     postedHit = null;
                     return;
                  }

                  // - a posted hit that still has no point cannot be placed, so the tip is hidden
                  if ((postedHit != null) && (postedHit.getHitPoint() == null)) {
                     applySnapHit(null, null, null);
                     postedHit = null;
                  }

                  // - if a hit was posted after a completed draw...
                  else if (postedHit != null) {
                     // The posted hit's point is in world coordinates and is converted to client
                     // pixels for placing the tip. hitPoint is passed as null because applySnapHit
                     // reads it from the hit.
                     PAN_CtlPoint pf = new PAN_CtlPoint(postedHit.getHitPoint());
                     getBean().worldToClient(pf);
                     applySnapHit(postedHit, null, pf);
                     postedHit = null;
                  }

                  // - otherwise, explicitly hit something
                  else {
                     // findSnapHit may return null after parking a pending hit. applySnapHit then
                     // hides the tip until the model event delivers it.
                     Point p = toClientPoint(lastMouseEvent);
                     Pan2DHitInfo hit = findSnapHit(p);
                     PAN_CtlPoint pf = clientToWorldPoint(p);
                     applySnapHit(hit, pf, new PAN_CtlPoint(p));
                  }
               }
            }
         };
      }
      return postedJob;
   }

   /**
    * hitPoint is a world point; the snapPoint parameter is the client-pixel tip position and
    * shadows the field, which stores the world point.
    */
   protected void applySnapHit(Pan2DHitInfo hit, PAN_CtlPoint hitPoint, PAN_CtlPoint snapPoint) {
      // For a non-null hit, its own point replaces the hitPoint argument.
      if ((hit!=null) && isSnapEnabled()) {
         hitPoint = hit.getHitPoint();

         // In geometry mode the previous geometry is unhighlighted before the new one is
         // highlighted. A hit without geometry changes no highlight here.
         if (isGeometryMode()) {
            if (hit.getGeometry() != null) {
               Pan2DGeometry geom = hit.getGeometry();
               getHighlighter().unhighlightGeometry(this.snapGeometry);
               getHighlighter().highlightGeometry(geom);
            }
         }
         else {
            getHighlighter().highlightPoint(hitPoint);
            this.snapGeometry = null;
         }
      }

      // Exact coordinate comparison: a previous point (10,5) and a new point (10,6) unhighlight
      // the old point and geometry, while an identical point keeps them.
      if (isSnapEnabled() && (this.snapPoint != null) && (hitPoint != null) && ((hitPoint.x != this.snapPoint.x) || (hitPoint.y != this.snapPoint.y))) {
         getHighlighter().unhighlightPoint(this.snapPoint);
         getHighlighter().unhighlightGeometry(snapGeometry);
      }

      // The tip needs both a hit and a client position. Otherwise the stored point and geometry
      // are cleared and the tip is hidden.
      if ((hit!=null) && (snapPoint != null)) {
         this.snapPoint = hitPoint;
         this.snapGeometry = hit.getGeometry();
         showTip(snapPoint, describeHit(hit), tipMode);
      }
      else {
         this.snapPoint = null;
         this.snapGeometry = null;
         hideTip();
      }
   }

   protected Color getMeasureColor() {
      // A new configuration is built on every call from the bean's profile. Its integer is read as
      // an RGB value by Color(int).
      EcadConfiguration conf = new EcadConfiguration();
      conf.setProfile(getBean().getProfile());

      return new Color(conf.getMeasureColor());
   }

   /**
    * Returns the hit only when it carries an entity handle other than -1. As with any findSnapHit
    * call, a point-less hit may be parked as pending.
    */
   public Pan2DHitInfo hitHandle(Point p) {
      Pan2DHitInfo hit = findSnapHit(p);

      if ((hit!=null) && (hit.getHandle() != -1)) {
         return hit;
      }
      return null;
   }

   protected Pan2DHitInfo findSnapHit(Point locationClient) {
      Pan2DHitInfo closestHit = null;
      // Skips the lookup only when the hit mode is -1 and no layers are set.
      if (getHitMode() != -1 || getLayers() != null) {

         Vue2DController cont = getBean().getController().get2DController();
         int hitRadius = cont.getSelector().getSnapRadius();

         PAN_CtlPoint locationWorld = new PAN_CtlPoint(locationClient);
         getBean().clientToWorld(locationWorld);

         double worldHitRadius = 0;
         // Pixel radius to world radius: the location is shifted by r pixels on both axes and the
         // world distance is measured. At 2 world units per pixel, r=5 gives (10,10) and a radius
         // of about 14.14, which is √2 times the axis value.
         if (hitRadius > 0) {
            PAN_CtlPoint radius = new PAN_CtlPoint(locationClient);
            radius.x += hitRadius;
            radius.y += hitRadius;
            getBean().clientToWorld(radius);
            worldHitRadius = radius.distanceFrom(locationWorld);
         }

         int aperture = cont.getSelector().getSnapLimit();
         double worldSnapRadius = aperture;

         // Geometry mode uses a zero snap radius. A non-positive aperture is kept as its raw value
         // without conversion.
         if (isGeometryMode()) {
            worldSnapRadius = 0;
         }
         else if (aperture > 0) {
            PAN_CtlPoint radius = new PAN_CtlPoint(locationClient);
            radius.x += aperture;
            radius.y += aperture;
            getBean().clientToWorld(radius);
            worldSnapRadius = radius.distanceFrom(locationWorld);
         }

         PAN_Snap filter = new PAN_Snap(locationWorld, worldHitRadius, worldSnapRadius, getHitMode(), snapMode, getSnapFilter(), getLayers(), isHandleSnap());

         // A null array leaves closestHit null, and an empty array returns null at once.
         Pan2DHitInfo hits[] = cont.getSnap().getHits(filter);
         if (hits != null) {
            if(hits.length == 0){
               return null;
            }
            for (int ndx = 0; ndx < hits.length; ndx++) {
               Pan2DHitInfo hit = hits[ndx];
               if (hit == null) continue;

               //
               // - area snapping: ensure 2D path is closed
               //
               Pan2DGeometry geometry = hit.getGeometry();
               // Hits without geometry are skipped here but stay in the array, so closestHit can
               // still pick them.
               if (geometry == null) continue;

               switch (geometry.getGeometryType()) {
               case 8:
               case 32:
                  Pan2DPoly roadPoly = (Pan2DPoly)geometry;
                  // Path and geometry mode discard open polygons by nulling their entry.
                  if (isPathMode() && isGeometryMode()) {
                     if (roadPoly.isClosed() == false) {
                        hits[ndx] = null;
                     }
                  } else if (isPolyMode()) {

                     // Poly mode replaces the hit's geometry with the nearest polygon edge by
                     // squared distance. For (0,0),(10,0),(10,10) and location (9,4) the edges
                     // score 16 and 1, so the second edge wins. With fewer than two points the
                     // geometry stays as it was.
                     double distance = -1;
                     PAN_Line segment = null;
                     for (int i = 1; i < roadPoly.npoints; i++) {
                        PAN_Line line = new PAN_Line(roadPoly.points[i-1], roadPoly.points[i]); // in case a poly is selected
                        double currentDistance = line.ptSegDistSq(locationWorld);
                        if ((distance < 0) || (currentDistance < distance)) {
                           distance = currentDistance;
                           segment = line;
                        }
                     }
                     if (segment != null) {
                        // The new Pan2DLine gets the edge's first point and its second point
                        // offset by the first.
                        hit.setGeometry(new Pan2DLine(segment.getP1(), segment.getP2().offset(segment.getP1()), (byte)0));
                     }
                  }
                  break;

               case 128:
                  Pan2DPath roadPath = (Pan2DPath)geometry;
                  if (isPathMode() && isGeometryMode()) {
                     // Closedness of a path comes from its internal CGeneralPath.
                     CGeneralPath path = (CGeneralPath)roadPath.GetInternalShape();
                     if (path.isClosed() == false) {
                        hits[ndx] = null;
                     }
                  }
                  break;
               }
            }

            closestHit = closestHit(filter, hits);
            // A closest hit without a point is parked as pending and no hit is returned, so the
            // tip waits for model event 3.
            if (getHitMode() > 0) {
               if ((closestHit != null) && (closestHit.getHitPoint() == null)) {
                  setPendingHit(closestHit);
                  return null;
               }
            }
         }
      }
      return closestHit;
   }

   /**
    * Starts from hits[0] and replaces it with the entry nearest the origin by squared distance.
    * With A (no point), B (dist² 4) and C (dist² 1) it returns C. If no entry has a point, hits[0]
    * is returned, even when it is null. Callers must pass a non-empty array.
    */
   private Pan2DHitInfo closestHit(PAN_Snap snapFilter, Pan2DHitInfo hits[]) {
      PAN_CtlPoint locationWorld = snapFilter.getOrigin();
      double closest = Double.MAX_VALUE;
      Pan2DHitInfo closestHit = hits[0];

      for (int ndx = 0; ndx < hits.length; ndx++) {
         if (hits[ndx] == null) continue;

         Pan2DHitInfo hit = hits[ndx];
         if (hit.getHitPoint() == null) {
            continue;
         }
         double sqDist = locationWorld.distanceSquareFrom(hit.getHitPoint());
         if (sqDist < closest) {
            closest = sqDist;
            closestHit = hit;
         }
      }
      return closestHit;
   }
   protected int getTipTimeout() {
      return TIP_TIMEOUT_MS;
   }

   /**
    * In geometry mode, returns a resource name for the geometry type, or null without geometry.
    * Otherwise returns a snap label plus coordinates, prefixed by a non-blank entity type.
    */
   protected String describeHit(Pan2DHitInfo hit) {
      if (hit == null) {
         return null;
      }

      // - describe the snapped point
      String point = null;
      String geom = null;
      String type = null;

      if (isGeometryMode()) {
         if (hit.getGeometry() == null) {
            return null;
         } else {
            switch (hit.getGeometry().getGeometryType()) {
               case 2:
                  geom = Resources.loadDialogString("LINE");
                  break;
               case 8:
                  geom = Resources.loadDialogString("POLYGON");
                  break;
               case 32:
                  geom = Resources.loadDialogString("RECTANGLE");
                  break;
               case 4:
                  geom = Resources.loadDialogString("ARC");
                  break;
               default:
                  geom = Resources.loadDialogString("AREA_GEOMETRY");
                  break;
            }
         }
      }
      else {
         PAN_CtlPoint locationWorld = new PAN_CtlPoint(hit.getHitPoint());
         // worldToInsertion
         PAN_CtlFileInfo fInfo = getBean().getFileInfo();
         // Converts world coordinates back to insertion coordinates for file type 2 when both
         // scales are nonzero. For example, x 150 with offset 50 and scale 2 gives 50.
         if ((fInfo.getType() == 2) && (fInfo.getInsertion().scale.x != 0) && (fInfo.getInsertion().scale.y != 0)) {
            locationWorld.x = (locationWorld.x - fInfo.getInsertion().offset.x)/fInfo.getInsertion().scale.x;
            locationWorld.y = (locationWorld.y - fInfo.getInsertion().offset.y)/fInfo.getInsertion().scale.y;
         }

         // Snapping types 1, 2 and 4 get a label. Any other type gets an empty label.
         switch (hit.getSnappingType()) {
            case 1: point = Resources.loadDialogString("ECAD_ENDPOINT"); break;
            case 2: point = Resources.loadDialogString("ECAD_MIDPOINT"); break;
            case 4: point = Resources.loadDialogString("ECAD_CENTERPOINT"); break;
            default:
            {
               point = "";
            }
         }
         geom = point +"(" + formatCoord(locationWorld.getX()) + ", " + formatCoord(locationWorld.getY()) + ")";
      }
      // - find the entity's name
      type = hit.getEntityType();

      // - put it all together...
      if ((geom != null) && (type != null) && (type.trim().equals("") == false)) {
         if (point != null && point.equals("")) {
            geom = type +" : " + type + geom;
         }else {
            geom = type +" : " + geom;
         }
      }
      return geom;
   }

   /**
    * Plain Double text, so 3.0 becomes "3.0"; subclasses can override it to format units.
    */
   protected String formatCoord(double coord) {
      return (coord + "");
   }

   // ===========================================================
   // VueFileListener implementation
   // ===========================================================
   public void onFileEvent(VueEvent e) {
      // These file events drop any pending and posted hit, so a hit resolved for the previous file
      // state is never shown.
      switch (e.getEvent()) {
         case 1:
         case 4:
         case 6:
         case 19:
            setPendingHit((Pan2DHitInfo)null);
            break;
      }
   }

   // ===========================================================
   // VueModelListener implementation
   // ===========================================================
   public void onModelEvent(VueModelEvent e) {
      // Only model event type 3 resolves a pending hit.
      switch (e.getType()) {
         case 3:
            processPostedHit();
            break;
         default:
            // nothing...
            break;
      }
   }

   /**
    * Moves the pending hit, with entity data attached, to postedHit and reposts the job, which
    * shows it on its next run. It is dropped if the triggering mouse event was already consumed.
    */
   private void processPostedHit() {
      synchronized (lock) {
         if (pendingHit != null) {
            if (lastMouseEvent.isConsumed()) {
               pendingHit = null;
               return;
            }

            Pan2DHitInfo hit = pendingHit;
            attachEntityInfo(hit);

            postedHit = hit;
            pendingHit = null;
            getBean().getMouseToolManager().setPostedJob(2, getPointListener());
         }
      }
   }

   /**
    * Looks the entity up by the hit's handle and copies its name. Only a hit still without a point
    * takes the entity's "Location" attribute, scaled before it is offset. If the entity or a
    * PAN_CtlPoint location is missing, the point stays null and the job later hides the tip.
    */
   private void attachEntityInfo(Pan2DHitInfo hit) {
      if (hit == null) {
         return;
      }

      // - retrieve the entity from the controller after a completed draw
      Vue2DController cont = getBean().getController().get2DController();
      Vue2DEntity entity = cont.getEntity(hit.getHandle());
      if (entity == null) {
         return;
      }

      hit.setEntityName(entity.getName());

      // - without a hit point, fall back to the entity's location attribute
      if (hit.getHitPoint() != null) {
         return;
      }

      Object loc = entity.getAttribute("Location");
      if ((loc == null) || (loc instanceof PAN_CtlPoint == false)) {
         return;
      }

      PAN_CtlPoint worldLoc = new PAN_CtlPoint((PAN_CtlPoint)loc);

      // - apply the file's insertion scale and offset
      PAN_CtlFileInfo fInfo = getBean().getFileInfo();
      PAN_CtlPoint offset = fInfo.getInsertion().offset;
      PAN_CtlPoint scale = fInfo.getInsertion().scale;

      if (scale != null) {
         worldLoc.scale(scale);
      }
      if (offset != null) {
         worldLoc.offset(offset);
      }

      hit.setHitPoint(worldLoc);
   }

   public void setTipMode(int tipMode) {
      this.tipMode = tipMode;
   }

   public void setSnapEnabled(boolean enabled) {
      this.snapEnabled = enabled;
   }

   public boolean isSnapEnabled() {
      return this.snapEnabled;
   }

   public void setSnapTolerance(int tolerance) {
      this.snapTolerance = tolerance;
   }

   public int getSnapTolerance() {
      return this.snapTolerance;
   }

   /**
    * Setting a pending hit also clears the posted hit, so no older resolved hit is shown in its
    * place.
    */
   protected void setPendingHit(Pan2DHitInfo hit) {
      synchronized (lock) {
         this.pendingHit = hit;
         this.postedHit = null;
      }
   }
   /**
    * Hit found without a point, waiting for model event 3 in processPostedHit.
    */
   private Pan2DHitInfo pendingHit = null;

   /**
    * Passed to PAN_Snap on every lookup.
    */
   public void setHandleSnap(boolean enable) {
      handleSnap = enable;
   }

   public boolean isHandleSnap() {
      return handleSnap;
   }

   /*******************************************************
    *******************************************************
    **  tooltip tool  **************************************
    *******************************************************
    *******************************************************/

   private STooltipManager getTooltipManager() {
      // Read from the frame on each call and may be null; hideTip and showTip then do nothing.
      STooltipManager manager = (STooltipManager)frame.getFrameProperty("TOOLTIP_MANAGER");
      return manager;
   }

   protected void hideTip() {
      STooltipManager manager = getTooltipManager();
      if (manager != null) {
         manager.hideTipWindow();
      }
   }

   /**
    * Consumes lastMouseEvent so later job runs for the same event stop early. The tip is placed 10
    * pixels right of and below the client point: client area at screen (100,200) and point
    * (30.7,40.2) give (140,250).
    */
   private void showTip(PAN_CtlPoint snapPoint, String text, int tipMode) {

      STooltipManager manager = getTooltipManager();
      if ((manager != null) && (snapPoint != null) && (text != null)) {
         lastMouseEvent.consume();
         Point p = getBean().getClientArea().getLocationOnScreen();
         p.x += (int)snapPoint.x + 10;
         p.y += (int)snapPoint.y + 10;
         manager.showTipWindow(getBean().getClientArea(), text, p, tipMode);
      }
   }
}
