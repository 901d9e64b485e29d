/*
 * Lets the user move, scale and rotate a set of 3D entities with the mouse by dragging handles
 * around their oriented bounding box. On press, a ray is cast from the pointer through the view
 * and tested against small boxes: at the box corners for scaling, at face midpoints for rotation,
 * at arrow positions beyond the faces for single-axis moves, and against the box body for plane
 * moves. The nearest hit becomes the pressed handle. Drag events are routed on the handle's 4096
 * or 8192 bit to translateHandle, to dragScale, or to a rotation when neither bit is set; each
 * builds an incremental world matrix, folds it into rangeTransform and boundsTransform, and writes
 * it into the entities' user transforms through applyToEntities. The applied transforms are
 * recorded so that updateEntities can detect outside edits and rebuild the ranges through
 * invalidate and initialize.
 */
package com.melsanor.smaction;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.Messages;
import com.melsanor.view.RenderListener;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

class Vue3DManipulator implements RenderListener, MouseListener, MouseMotionListener {
   static final Cursor defaultCursor;
   static final Cursor handCursor;
   static final Cursor moveCursor;
   /**
    * These fractions of the range radius match the 0.05 and 0.025 literals that findHandle uses to
    * size face handles, corner pick boxes and arrow pick boxes.
    */
   static final double handleScale = 0.05D;
   static final double pickScale = 0.025D;
   static final double handleMargin = 0.025D;
   /**
    * Codes 4096–4102 carry the 4096 bit, which mouseDragged tests to send a drag to
    * translateHandle; 4097–4099 move along one range axis, and 4100–4102 move within the plane
    * normal to X, Y or Z.
    */
   static final int MODE_ROTATE = 4096;
   static final int AXIS_X_LOCK = 4097;
   static final int AXIS_Y_LOCK = 4098;
   static final int AXIS_Z_LOCK = 4099;
   static final int PLANE_YZ = 4100;
   static final int PLANE_XZ = 4101;
   static final int PLANE_XY = 4102;
   /**
    * Corner handles are reported as 8192 plus the corner index 0–7, so they carry the 8192 bit
    * that routes a drag to dragScale.
    */
   static final int MODE_SCALE = 8192;
   /**
    * Face codes 16385–16390 carry neither the 4096 nor the 8192 bit, so mouseDragged sends them to
    * rotation.
    */
   static final int HANDLE_BASE = 16384;
   static final int FACE_X_NEG = 16385;
   static final int FACE_X_POS = 16386;
   static final int FACE_Y_NEG = 16387;
   static final int FACE_Y_POS = 16388;
   static final int FACE_Z_NEG = 16389;
   static final int FACE_Z_POS = 16390;
   /**
    * drawHandle draws only styles 0 and 1; any other style logs an error instead.
    */
   static final int STYLE_FILLED = 0;
   static final int STYLE_CROSSED = 1;
   static final int STYLE_LINES = 2;
   private static final int AXIS_Z = 2;
   private static final int AXIS_X = 0;
   private static final int AXIS_Y = 1;
   /**
    * AWT modifier mask from the latest press or drag; bit 1 (SHIFT_MASK) and bit 2 (CTRL_MASK)
    * change how translation and rotation are constrained.
    */
   private int lastModifiers = 0;
   /**
    * -1 while no handle is held; otherwise the handle code picked at press time.
    */
   private int pressedHandle = -1;
   /**
    * Rotation axis index 0–2 chosen by pickAxis for a face drag; -1 until one is chosen.
    */
   private int axisIndex = -1;
   /**
    * -1 while idle; -2 once the pointer has passed the dead zone but no constraint has been
    * resolved; after that, the resolved handle code or axis index. mouseDragged applies motion
    * only when this is not -1.
    */
   private int dragHandle = -1;
   /**
    * Set by findHandle for face and arrow hits; for example, 47 names corners 4 and 7 and 3 names
    * corners 0 and 3.
    */
   private int cornerPair = -1;
   /**
    * Client position of the previous drag step; once a drag has started it is overwritten with
    * dragPoint on each event, so every transform built from it is incremental.
    */
   private PAN_CtlPoint pressPoint = new PAN_CtlPoint();
   private PAN_CtlPoint dragPoint = new PAN_CtlPoint();
   private VueBean bean;
   private VueEntity[] entities;
   /**
    * World point of the nearest hit in the current pick; pickHandle resets it to a very distant
    * point so the first box hit always counts as nearer.
    */
   private PAN_CtlPoint hitPoint = new PAN_CtlPoint();
   private BoundingBoxRenderer painter;
   /**
    * baseRange with rangeTransform tracks the entities' rotated box; axisRange with
    * boundsTransform gives the handle box, which getBoundingRange can make cubic.
    */
   private PAN_CtlOrientedRange baseRange;
   private HMatrix rangeTransform;
   private PAN_CtlOrientedRange axisRange;
   private HMatrix boundsTransform;
   private boolean independentAxes;
   private boolean useLocalRange;
   private boolean initialized;
   /**
    * Maps each entity to a copy of the user transform that applyToEntities last wrote, so
    * updateEntities can compare against it.
    */
   private Hashtable entityTransforms = new Hashtable();
   /**
    * True when the single managed entity's complete transform is a reflection, as last checked by
    * updateEntities.
    */
   private boolean reflected = false;

   static {
      // AWT cursor types: 0 is DEFAULT_CURSOR, 12 is HAND_CURSOR and 13 is MOVE_CURSOR.
      defaultCursor = new Cursor(0);
      handCursor = new Cursor(12);
      moveCursor = new Cursor(13);
   }

   public Vue3DManipulator(VueBean bean, VueEntity[] entities) {
      this.bean = bean;
      this.entities = entities;
      this.painter = new BoundingBoxRenderer(this);
      // invalidate clears the initialized flag so that initialize builds the ranges and transforms
      // from the given entities.
      this.invalidate();
      this.initialize();
   }

   public void invalidate() {
      this.initialized = false;
   }

   public void initialize() {
      if(!this.initialized) {
         // Two separate bounding computations produce two distinct objects, so a transform applied
         // to one range never touches the other.
         this.baseRange = this.computeBounds(this.getEntities());
         this.axisRange = this.computeBounds(this.getEntities());
         this.rangeTransform = HMatrix.IDENTITY();
         this.boundsTransform = HMatrix.IDENTITY();
         this.initialized = true;
         this.independentAxes = true;
         this.useLocalRange = true;
         // When this profile option is set, both ranges are aligned with the controller's active
         // coordinate system rather than keeping the entities' own box orientation.
         if(this.bean.getProfile().getBoolean("Options", "ManipulatorAlignwithUCS", false)) {
            VueCoordinateSystem original = this.get3DController().getCoordinateSystem();
            CoordinateSystem active = original.getActiveSystem();
            this.baseRange.alignWith(active);
            this.axisRange.alignWith(active);
         }

         // Recorded transforms are cleared so that updateEntities compares only against edits made
         // after this rebuild.
         this.entityTransforms.clear();
      }

   }

   @Override
   public void afterRender() {
      // Handles are drawn by the renderer once each frame has been rendered.
      this.painter.render();
   }

   public void mousePressed(MouseEvent e) {
      if(!e.isConsumed()) {
         // Screen position of the press; the 5-pixel dead zone and the first drag delta are
         // measured from it.
         this.pressPoint.setPoint((double)e.getX(), (double)e.getY(), 0.0D);
         this.lastModifiers = e.getModifiers();
         // cornerPair is reset so that a pair from an earlier pick is not reused when no face or
         // arrow handle is hit.
         this.cornerPair = -1;
         // Planes are tested here, so a press on the box body starts a plane move, unlike hover
         // testing.
         this.pressedHandle = this.pickHandle(e, true);
      }

   }

   public void mouseReleased(MouseEvent e) {
      if(!e.isConsumed()) {
         this.dragHandle = -1;
         this.axisIndex = -1;
         // useLocalRange goes back to true because pickHandle may have cleared it after a hit on
         // the bounding range.
         this.useLocalRange = true;
         if(this.pressedHandle != -1) {
            this.pressedHandle = -1;
         }

      }
   }

   public void mouseDragged(MouseEvent e) {
      if(!e.isConsumed()) {
         this.lastModifiers = e.getModifiers();
         if(this.pressedHandle != -1) {
            this.dragPoint.setPoint((double)e.getX(), (double)e.getY());
            // Distance in pixels from pressPoint; until the drag starts, pressPoint is still the
            // press position, so the 5-pixel threshold is measured cumulatively.
            double dragged = (new PAN_CtlPoint(this.dragPoint)).offset(this.pressPoint).norm();
            if((this.pressedHandle & 4096) != 0) {
               // The 5-pixel dead zone keeps a plain click from moving anything; -2 marks the drag
               // as started but not yet resolved.
               if(this.dragHandle == -1 && dragged > 5.0D) {
                  this.dragHandle = -2;
               }

               if(this.dragHandle != -1) {
                  this.dragMove();
                  this.pressPoint.setPoint(this.dragPoint);
               }
            } else if((this.pressedHandle & 8192) != 0) {
               // Scaling has no dead zone and runs on every drag event.
               this.dragScale();
               this.pressPoint.setPoint(this.dragPoint);
            } else {
               if(this.dragHandle == -1 && dragged > 5.0D) {
                  this.dragHandle = -2;
               }

               if(this.dragHandle != -1) {
                  // With Ctrl (bit 2) held, a face drag rotates freely about an axis derived from
                  // the screen drag instead of a box axis.
                  if((this.lastModifiers & 2) != 0) {
                     // The bounding range's box is projected to client space to measure its
                     // on-screen width and height.
                     PAN_CtlRange ctlRange = this.getBoundingRange().getBoundingBox((PAN_CtlRange)null, true);
                     PAN_CtlPolygon polygon = Vue3DUtil.getPolygon(ctlRange, (PAN_CtlPolygon)null);

                     for(int index = 0; index < polygon.npoints; ++index) {
                        PAN_CtlPoint axis = polygon.points[index];
                        this.get3DController().worldToClient(axis, axis);
                     }

                     PAN_CtlRange clientBox = Vue3DUtil.getBoundingBox(polygon, (PAN_CtlRange)null);
                     // Dragging across the box's smaller on-screen dimension turns it by π; for
                     // example, a 200×100-pixel box and a 10-pixel drag give max(0.05, 0.1)·π ≈
                     // 0.314 rad.
                     double angle = Math.max(dragged / clientBox.width(), dragged / clientBox.height()) * 3.141592653589793D;
                     PAN_CtlPoint dragDelta = new PAN_CtlPoint(this.dragPoint);
                     dragDelta.offset(this.pressPoint);
                     // The axis is built from the screen drag with x and y swapped; the transposed
                     // rotation part of the model-view matrix carries it into world space.
                     PAN_CtlPoint rotationAxis = new PAN_CtlPoint(dragDelta.y, dragDelta.x);
                     rotationAxis = this.get3DController().getCamera().getModelViewTransform((HMatrix)null).removeTranslation().transpose().transform(rotationAxis, rotationAxis);
                     HMatrix rotation = Vue3DUtil.getRotationMatrix(ctlRange.center(), rotationAxis, angle);
                     // Both transforms and the entities receive the same rotation about the center
                     // of that box, so the handles stay with the entities.
                     this.rangeTransform = rotation.mult(this.rangeTransform, (HMatrix)null);
                     this.boundsTransform = rotation.mult(this.boundsTransform, (HMatrix)null);
                     applyToEntities(entities, rotation);
                  } else {
                     // Without Ctrl, rotation is constrained to a box axis that pickAxis chooses.
                     this.dragRotate();
                  }

                  // dragRotate leaves dragHandle at -1 when no axis could be picked; pressPoint is
                  // then kept, so the next event retries from the same position.
                  if(this.dragHandle != -1) {
                     this.pressPoint.setPoint(this.dragPoint);
                  }
               }
            }
         }

      }
   }

   public void mouseMoved(MouseEvent e) {
      if(!e.isConsumed()) {
         // Hover feedback applies only while no handle is held; hitTest skips plane hits, so the
         // hand cursor appears only over corner, face and arrow handles, and the event is marked
         // consumed for other listeners.
         if(this.pressedHandle == -1) {
            if(this.hitTest(e) != -1) {
               this.getBean().getClientArea().setCursor(handCursor);
               e.consume();
            } else {
               this.getBean().getClientArea().setCursor(defaultCursor);
            }
         }

      }
   }

   public void mouseEntered(MouseEvent e) {
   }

   public void mouseExited(MouseEvent e) {
   }

   public void mouseClicked(MouseEvent e) {
   }

   int hitTest(MouseEvent e) {
      return this.pickHandle(e, false);
   }

   int pickHandle(MouseEvent e, boolean testPlanes) {
      RayTraceOptionsImpl options = new RayTraceOptionsImpl(new PAN_CtlPoint((double)e.getX(), (double)e.getY()), 2.0D, new int[]{4});
      PAN_CtlPoint rayOrigin = new PAN_CtlPoint();
      PAN_CtlPoint rayDirection = new PAN_CtlPoint();
      VueModel model = (VueModel)this.get3DController().getVueEntity();
      PAN_CtlRange viewExtents = model.getViewExtents((PAN_CtlRange)null);
      Rectangle clientRect = model.getClientRect((Rectangle)null);
      PAN_CtlPoint mousePoint = options.getCenter((PAN_CtlPoint)null);
      mousePoint.z = 0.0D;
      // Unprojecting the same client point at depths 0 and 1 gives two world points on the view
      // ray; their normalized difference is the ray direction, so ray parameters equal world
      // distances.
      model.clientToWorld(mousePoint, rayOrigin);
      mousePoint.z = 1.0D;
      model.clientToWorld(mousePoint, rayDirection);
      rayDirection.offset(rayOrigin).normalize();
      // World size of one pixel in x and y; multiplied by the 2-pixel radius it gives pickRadius,
      // so 0.01 units per pixel on both axes gives about 0.0283.
      PAN_CtlPoint clientExtent = new PAN_CtlPoint(viewExtents.getWidth() / (double)clientRect.width, viewExtents.getHeight() / (double)clientRect.height);
      double pickRadius = clientExtent.norm() * options.getRadius();
      this.hitPoint.setPoint(3.402823466E38D, 3.402823466E38D, 3.402823466E38D);
      int result = this.findHandle(rayOrigin, rayDirection, pickRadius, true, testPlanes);
      // When axes are not independent, the cubic bounding-range handles are also tested. hitPoint
      // carries over from the first search, so only a nearer hit can win there, and such a hit
      // clears useLocalRange.
      if(!this.independentAxes) {
         int axis = this.findHandle(rayOrigin, rayDirection, pickRadius, false, testPlanes);
         if(axis != -1 && axis != result) {
            this.useLocalRange = false;
            result = axis;
         }
      }

      return result;
   }

   private int findHandle(PAN_CtlPoint rayOrigin, PAN_CtlPoint rayDirection, double pickRadius, boolean local, boolean testPlanes) {
      // local selects the rotated entity range, otherwise the bounding range; a copy is
      // transformed below so the source stays unchanged.
      PAN_CtlOrientedRange originalRange = local?this.getRotatedRange():this.getBoundingRange();
      PAN_CtlOrientedRange workingRange = new PAN_CtlOrientedRange(originalRange);
      PAN_CtlPoint scratch1 = new PAN_CtlPoint();
      PAN_CtlPoint scratch2 = new PAN_CtlPoint();
      PAN_CtlRange workingBox = new PAN_CtlRange();
      int handle = -1;
      PAN_CtlPoint hitPt = this.hitPoint;
      if(local) {
         PAN_CtlPoint hitAxis = new PAN_CtlPoint();
         // toLocal receives the range axes as columns and its center as translation; inverted, it
         // moves the range and the ray into a frame where the box is axis-aligned for slab
         // testing.
         HMatrix toLocal = HMatrix.IDENTITY();

         int row;
         for(int col = 0; col < 3; ++col) {
            scratch1 = workingRange.getAxis(col, scratch1);

            for(row = 0; row < 3; ++row) {
               toLocal.setElement(row, col, scratch1.coord(row));
            }
         }

         scratch1 = workingRange.getCenter(scratch1);

         for(int r = 0; r < 3; ++r) {
            toLocal.setElement(r, 3, scratch1.coord(r));
         }

         toLocal = toLocal.invert();
         workingRange.transform(toLocal);
         workingBox = workingRange.getBoundingBox(workingBox, false);
         PAN_CtlPoint localOrigin = new PAN_CtlPoint(rayOrigin);
         PAN_CtlPoint localDirection = new PAN_CtlPoint(rayDirection);
         toLocal.transform(localOrigin, localOrigin);
         // The direction is transformed without translation.
         toLocal.transformRelative(localDirection, localDirection);
         // hitAxis tells which slab the ray entered through: entering through an x face gives the
         // YZ plane handle, a y face gives XZ, and a z face gives XY.
         if(this.hitsRange(localOrigin, localDirection, pickRadius, workingBox, hitPt, hitAxis)) {
            workingBox.center();
            if(hitAxis.x != 0.0D) {
               handle = 4100;
            } else if(hitAxis.y != 0.0D) {
               handle = 4101;
            } else if(hitAxis.z != 0.0D) {
               handle = 4102;
            }

            // The hit is mapped back to world space by walking the world ray as far as the local
            // hit lies from the local origin.
            hitPt = this.pointAlongRay(rayOrigin, rayDirection, localOrigin.offset(hitPt).norm(), hitPt);
         }
      }

      // The copy is restored to the untransformed range before the world-space tests below.
      workingRange.setRange(originalRange);

      // Each corner gets a pick cube grown by 2.5% of the range radius, so radius 10 gives 0.25. A
      // later test replaces handle only when its hit is nearer, because hitsRange compares against
      // the current hit.
      for(int corner = 0; corner < 8; ++corner) {
         scratch1 = workingRange.getCorner(corner, scratch1);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(Math.sqrt(originalRange.getSqrRadius()) * 0.025D);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 8192 + corner;
         }
      }

      // Face handles are tested on the bounding range always, and on the rotated range only while
      // axes are independent.
      if(this.independentAxes || !local) {
         // Face handles sit at corner-pair midpoints on the range grown by twice their size. With
         // radius 10, handleSize is 0.5 (1.0 for the bounding range), so the local range grows by
         // 1.0 and each pick cube by 0.5.
         double handleSize = Math.sqrt(originalRange.getSqrRadius()) * 0.05D;
         if(!local) {
            handleSize *= 2.0D;
         }

         workingRange.setRange(originalRange);
         workingRange.expandAdd(2.0D * handleSize);
         // Corners 0 and 3 give the Z+ face; each pair below maps to its face code and is saved in
         // cornerPair for dragRotate.
         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(3, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16390;
            this.cornerPair = 3;
         }

         scratch1 = workingRange.getCorner(4, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16389;
            this.cornerPair = 47;
         }

         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(6, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16386;
            this.cornerPair = 6;
         }

         scratch1 = workingRange.getCorner(1, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16385;
            this.cornerPair = 17;
         }

         scratch1 = workingRange.getCorner(2, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16388;
            this.cornerPair = 27;
         }

         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(5, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(handleSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 16387;
            this.cornerPair = 5;
         }
      }

      if(local) {
         // Arrow handles for single-axis moves lie farther out than the face handles: with radius
         // 10, the range grows by 3×0.5 + 1.5×0.25 = 1.875 and each arrow cube by 0.25.
         double handleSize = Math.sqrt(originalRange.getSqrRadius()) * 0.05D;
         double arrowSize = Math.sqrt(originalRange.getSqrRadius()) * 0.025D;
         workingRange.setRange(originalRange);
         workingRange.expandAdd(3.0D * handleSize + 1.5D * arrowSize);
         // These are the same corner pairs as the face handles, giving two arrows per axis, one on
         // each side.
         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(3, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4099;
            this.cornerPair = 3;
         }

         scratch1 = workingRange.getCorner(4, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4099;
            this.cornerPair = 47;
         }

         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(6, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4097;
            this.cornerPair = 6;
         }

         scratch1 = workingRange.getCorner(1, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4097;
            this.cornerPair = 17;
         }

         scratch1 = workingRange.getCorner(2, scratch1).translate(workingRange.getCorner(7, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4098;
            this.cornerPair = 27;
         }

         scratch1 = workingRange.getCorner(0, scratch1).translate(workingRange.getCorner(5, scratch2)).scale(0.5D);
         workingBox.setRange(scratch1, scratch1);
         workingBox.expandAdd(arrowSize);
         if(this.hitsRange(rayOrigin, rayDirection, pickRadius, workingBox, hitPt, (PAN_CtlPoint)null)) {
            handle = 4098;
            this.cornerPair = 5;
         }
      }

      // Without plane testing a plane result becomes -1, even if a farther handle was also hit,
      // because the plane already held the nearest hit.
      if(!testPlanes && (handle == 4100 || handle == 4101 || handle == 4102)) {
         handle = -1;
      }

      return handle;
   }

   private void dragMove() {
      // translateHandle chooses the constraint from Shift, Ctrl or neither; false makes the move
      // reach the entities as well.
      this.translateHandle(false);
   }

   private void translateHandle(boolean independent) {
      PAN_CtlPoint dragPt = new PAN_CtlPoint(this.dragPoint);
      PAN_CtlPoint pressPt = new PAN_CtlPoint(this.pressPoint);
      // World displacement between the unprojected drag and press points.
      PAN_CtlPoint moveDelta = this.get3DController().clientToWorld(dragPt, dragPt).offset(this.get3DController().clientToWorld(pressPt, pressPt));
      // Shift (bit 1) turns a plane handle into the lock along that plane's normal, so the YZ
      // plane moves along X only; other handles keep their own code.
      if((this.lastModifiers & 1) != 0) {
         switch(this.pressedHandle) {
         case 4100:
            this.dragHandle = 4097;
            break;
         case 4101:
            this.dragHandle = 4098;
            break;
         case 4102:
            this.dragHandle = 4099;
            break;
         default:
            this.dragHandle = this.pressedHandle;
         }
      } else if((this.lastModifiers & 2) != 0) {
         if(this.dragHandle < 0 || this.dragHandle == this.pressedHandle) {
            switch(this.pressedHandle) {
            case 4100:
               if(Math.abs(moveDelta.y) > Math.abs(moveDelta.z)) {
                  this.dragHandle = 4098;
               } else {
                  this.dragHandle = 4099;
               }
               break;
            case 4101:
               if(Math.abs(moveDelta.x) > Math.abs(moveDelta.z)) {
                  this.dragHandle = 4097;
               } else {
                  this.dragHandle = 4099;
               }
               break;
            case 4102:
               if(Math.abs(moveDelta.y) > Math.abs(moveDelta.x)) {
                  this.dragHandle = 4098;
               } else {
                  this.dragHandle = 4097;
               }
               break;
            default:
               this.dragHandle = this.pressedHandle;
            }
         }
      } else {
         this.dragHandle = this.pressedHandle;
      }

      if(this.dragHandle != -1) {
         int firstAxis = -1;
         int secondAxis = -1;
         // An axis lock uses one range axis; a plane uses its two in-plane axes.
         switch(this.dragHandle) {
         case 4097:
            firstAxis = 0;
            break;
         case 4098:
            firstAxis = 1;
            break;
         case 4099:
            firstAxis = 2;
            break;
         case 4100:
            firstAxis = 1;
            secondAxis = 2;
            break;
         case 4101:
            firstAxis = 0;
            secondAxis = 2;
            break;
         case 4102:
            firstAxis = 0;
            secondAxis = 1;
         }

         HMatrix offset = HMatrix.IDENTITY();
         if(firstAxis != -1) {
            // useLocalRange, set by pickHandle, decides whether the rotated range's axes or the
            // bounding range's axes constrain the move.
            PAN_CtlOrientedRange dragTransform = this.useLocalRange?this.getRotatedRange():this.getBoundingRange();
            // The delta is projected onto each chosen axis and the projections are summed into one
            // translation; for example, a delta of (3, 4, 2) on the XY plane with unit
            // world-aligned axes gives (3, 4, 0).
            offset = offset.translate(dragTransform.getAxis(firstAxis, (PAN_CtlPoint)null).scale(moveDelta.dot(dragTransform.getAxis(firstAxis, (PAN_CtlPoint)null))), false);
         }

         if(secondAxis != -1) {
            PAN_CtlOrientedRange dragMatrix = this.useLocalRange?this.getRotatedRange():this.getBoundingRange();
            offset = offset.translate(dragMatrix.getAxis(secondAxis, (PAN_CtlPoint)null).scale(moveDelta.dot(dragMatrix.getAxis(secondAxis, (PAN_CtlPoint)null))), false);
         }

         // When independent is true, only the handle box moves and the method returns; otherwise
         // boundsTransform also follows while axes are independent, and the range and entities
         // always move.
         if(independent || this.independentAxes) {
            this.boundsTransform = offset.mult(this.boundsTransform, (HMatrix)null);
            if(independent) {
               return;
            }
         }

         this.rangeTransform = offset.mult(this.rangeTransform, (HMatrix)null);
         applyToEntities(entities, offset);
      }

   }

   private void dragScale() {
      HMatrix dragMatrix = HMatrix.IDENTITY();
      PAN_CtlOrientedRange currentRange = this.useLocalRange?this.getRotatedRange():this.getBoundingRange();
      PAN_CtlPoint clientCenter = currentRange.getCenter((PAN_CtlPoint)null);
      // The box center in client space is the reference for measuring the scale.
      clientCenter = this.get3DController().worldToClient(clientCenter, clientCenter);
      PAN_CtlPoint vector = new PAN_CtlPoint();
      vector.setPoint(this.pressPoint);
      vector.offset(clientCenter);
      double originalMag = vector.norm();
      vector.setPoint(this.dragPoint);
      vector.offset(clientCenter);
      double currentMag = vector.norm();
      double scale = 1.0D;
      // The scale is the ratio of the pointer's distances from the center between steps, so 50
      // pixels at press and 60 at drag give 1.2. Because pressPoint advances each event, the
      // ratios compound over the drag. A zero distance or an unchanged ratio leaves everything as
      // it is.
      if(originalMag != 0.0D && currentMag != 0.0D) {
         scale = currentMag / originalMag;
      }

      if(scale == 1.0D) {
         return;
      }

      dragMatrix.setElement(0, 0, scale);
      dragMatrix.setElement(1, 1, scale);
      dragMatrix.setElement(2, 2, scale);
      // The uniform scale is composed with translations built from the range center, which serves
      // as the pivot.
      PAN_CtlPoint pivot = currentRange.getCenter(clientCenter);
      HMatrix pivotCompose = HMatrix.IDENTITY();
      HMatrix pivotBasis = HMatrix.IDENTITY();
      pivotCompose.loadIdentity();
      pivotCompose = pivotCompose.translate(pivot, true);
      pivotCompose = pivotCompose.mult(dragMatrix, pivotCompose);
      pivotCompose = pivotCompose.translate(dragMatrix.transform(pivot, pivot).scale(-1.0D), false);
      dragMatrix.setMatrix(pivotCompose);
      // With useLocalRange cleared, only the bounding handles are scaled and the entities stay
      // put; otherwise the range and entities scale, and the bounding box does too while axes are
      // independent.
      if(!this.useLocalRange || this.independentAxes) {
         this.boundsTransform = dragMatrix.mult(this.boundsTransform, (HMatrix)null);
         if(!this.useLocalRange) {
            return;
         }
      }

      this.rangeTransform = dragMatrix.mult(this.rangeTransform, (HMatrix)null);
      applyToEntities(entities, dragMatrix);
   }

   private void dragRotate() {
      PAN_CtlOrientedRange range = this.getBoundingRange();
      // On the first step after the dead zone (dragHandle -2), the rotation axis is chosen once
      // and kept for the rest of the drag.
      if(this.dragHandle < 0) {
         this.axisIndex = this.pickAxis(range);
         this.dragHandle = this.axisIndex;
      }

      if(this.axisIndex < 0) {
         return;
      }

      PAN_CtlPoint pressVector = new PAN_CtlPoint(this.pressPoint);
      PAN_CtlPoint dragVector = new PAN_CtlPoint(this.dragPoint);
      PAN_CtlPoint center = range.getCenter((PAN_CtlPoint)null);
      center = this.get3DController().worldToClient(center, center);
      center.z = 0.0D;
      pressVector.offset(center).normalize();
      dragVector.offset(center).normalize();
      // Unsigned angle between the directions from the box center to the previous and current
      // pointer positions.
      double angle = this.angleBetween(pressVector, dragVector);
      int dim = -1;
      // dim is the remaining axis, neither the face normal nor the rotation axis; for example, an
      // X face rotated about Y uses Z. Its sign tests fix the rotation direction.
      switch(this.pressedHandle) {
      case 16385:
      case 16386:
         dim = this.axisIndex == 1?2:1;
         break;
      case 16387:
      case 16388:
         dim = this.axisIndex == 0?2:0;
         break;
      case 16389:
      case 16390:
         dim = this.axisIndex == 1?0:1;
      }

      pressVector.setPoint(this.pressPoint);
      dragVector.setPoint(this.dragPoint);
      pressVector = this.get3DController().clientToWorld(pressVector, pressVector);
      // World direction of this drag step; if it points against the dim axis, the tentative angle
      // is negated.
      dragVector = this.get3DController().clientToWorld(dragVector, dragVector).offset(pressVector).normalize();
      int dir = 1;
      if(range.getAxis(dim, (PAN_CtlPoint)null).dot(dragVector) < 0.0D) {
         dir = -1;
         angle *= -1.0D;
      }

      PAN_CtlPoint axis = range.getAxis(this.axisIndex, (PAN_CtlPoint)null);
      HMatrix rotation = Vue3DUtil.getRotationMatrix(range.getCenter(center), axis, angle);
      this.rangeTransform = rotation.mult(this.rangeTransform, (HMatrix)null);
      this.boundsTransform = rotation.mult(this.boundsTransform, (HMatrix)null);
      PAN_CtlOrientedRange rotatedRange = this.getRotatedRange();
      // cornerPair holds the two corner indices of the grabbed handle as tens and units digits
      PAN_CtlPoint handleOffset = rotatedRange.getCorner(this.cornerPair / 10, (PAN_CtlPoint)null);
      handleOffset = handleOffset.translate(rotatedRange.getCorner(this.cornerPair % 10, (PAN_CtlPoint)null)).scale(0.5D);
      handleOffset = handleOffset.offset(rotatedRange.getCenter(center));
      int handleSide = 1;
      // This finds the side of the center, along dim, on which the grabbed handle now lies after
      // the tentative rotation.
      if(range.getAxis(dim, (PAN_CtlPoint)null).dot(handleOffset) < 0.0D) {
         handleSide = -1;
      }

      // If the drag direction and the handle's side disagree, the rotation is undone and the
      // opposite angle is applied, so the result matches the drag direction.
      if(dir != handleSide) {
         double oppositeAngle = angle * -1.0D;
         HMatrix undoRotate = rotation.invert();
         this.rangeTransform = undoRotate.mult(this.rangeTransform, (HMatrix)null);
         this.boundsTransform = undoRotate.mult(this.boundsTransform, (HMatrix)null);
         rotation = Vue3DUtil.getRotationMatrix(range.getCenter(center), axis, oppositeAngle);
         this.rangeTransform = rotation.mult(this.rangeTransform, (HMatrix)null);
         this.boundsTransform = rotation.mult(this.boundsTransform, (HMatrix)null);
      }

      // The entities receive whichever rotation was finally kept.
      applyToEntities(entities, rotation);
   }

   /**
    * Each entity's user transform becomes the localized delta times its current user transform,
    * and a copy is recorded for updateEntities.
    */
   private void applyToEntities(VueEntity[] ents, HMatrix delta) {
      HMatrix intermediate = HMatrix.IDENTITY();
      HMatrix transform = HMatrix.IDENTITY();

      int index;
      VueEntity entity;
      HMatrix result;
      for(index = 0; index < this.entities.length; ++index) {
         entity = ents[index];
         intermediate.setMatrix(delta);
         result = this.localizeMatrix(entity, intermediate);
         transform = entity.getEntityTransform().getUserTransform(transform);
         intermediate = result.mult(transform, result);
         entity.getEntityTransform().setUserTransform(intermediate);
         this.entityTransforms.put(entity, new HMatrix(intermediate));
      }

   }

   private HMatrix localizeMatrix(VueEntity entity, HMatrix matrix) {
      // For an entity with a parent, the world delta is re-expressed in the parent's frame as the
      // parent's inverse times the delta times the parent's complete transform; an entity without
      // a parent uses the delta unchanged.
      if(entity.getParent() != null) {
         HMatrix parentMatrix = entity.getParent().getEntityTransform().getCompleteTransform((HMatrix)null);
         HMatrix composite = matrix.mult(parentMatrix);
         composite = parentMatrix.invert().mult(composite);
         matrix = composite;
      }

      return matrix;
   }

   /**
    * The atan2 difference is wrapped by a full turn when it exceeds a quarter turn in either
    * direction; for example, a start of 170° and an end of -170° give -340°, which is returned as
    * 20°.
    */
   private double angleDelta(double x1, double y1, double x2, double y2) {
      double startAngle = Math.atan2(y1, x1);
      double endAngle = Math.atan2(y2, x2);
      double result = endAngle - startAngle;
      if(result > 1.5707963267948966D) {
         result -= 6.283185307179586D;
      } else if(result < -1.5707963267948966D) {
         result += 6.283185307179586D;
      }

      return result;
   }

   /**
    * The inputs are expected to be unit vectors; clamping stops rounding just outside [-1, 1] from
    * making acos return NaN. The result lies in [0, π] and has no sign.
    */
   private double angleBetween(PAN_CtlPoint vector1, PAN_CtlPoint vector2) {
      double dot = vector1.dot(vector2);
      return Math.acos(Math.max(-1.0D, Math.min(1.0D, dot)));
   }

   /**
    * One slab of a ray-box slab test: interpolate holds the [entry, exit] ray parameters and is
    * narrowed in place. It returns true only when this slab raised the entry, meaning it is
    * currently the face the ray enters through.
    */
   private boolean clipSegment(PAN_CtlPoint lineOrigin, PAN_CtlPoint lineDirection, double lineParam, PAN_CtlPoint boxMin, PAN_CtlPoint boxMax, PAN_CtlPoint normalAxis, double[] interpolate) {
      boolean intersects = false;
      double normDot = normalAxis.dot(lineDirection);
      // A ray parallel to the slab can hit only if its origin lies between the two planes;
      // otherwise the interval is made empty, with entry above exit.
      if(Math.abs(normDot) < 1.0E-12D) {
         double minOffset = boxMin.linearCombination(1.0D, lineOrigin, -1.0D).dot(normalAxis);
         double maxOffset = boxMax.linearCombination(1.0D, lineOrigin, -1.0D).dot(normalAxis);
         if(minOffset * maxOffset > 0.0D) {
            interpolate[0] = 3.402823466E38D;
            interpolate[1] = -3.402823466E38D;
         }
      } else {
         // These are the ray parameters where the ray crosses the two planes; for example, origin
         // 0, direction +x and a box from x=2 to x=4 give 2 and 4.
         double min = boxMin.linearCombination(1.0D, lineOrigin, -1.0D).dot(normalAxis) / normDot;
         double max = boxMax.linearCombination(1.0D, lineOrigin, -1.0D).dot(normalAxis) / normDot;
         if(min < max) {
            if(min > interpolate[0]) {
               interpolate[0] = min;
               intersects = true;
            }

            if(max < interpolate[1]) {
               interpolate[1] = max;
            }
         } else {
            // The crossing order is reversed for a ray running against the axis; the caller's axis
            // vector is negated in place, and hitsRange sets it afresh before each slab.
            normalAxis.scale(-1.0D);
            if(max > interpolate[0]) {
               interpolate[0] = max;
               intersects = true;
            }

            if(min < interpolate[1]) {
               interpolate[1] = min;
            }
         }
      }

      return intersects;
   }

   private PAN_CtlPoint pointAlongRay(PAN_CtlPoint rayOrigin, PAN_CtlPoint rayDirection, double param, PAN_CtlPoint resultPt) {
      if(resultPt == null) {
         resultPt = new PAN_CtlPoint();
      }

      resultPt.setPoint(rayOrigin.x + rayDirection.x * param, rayOrigin.y + rayDirection.y * param, rayOrigin.z + rayDirection.z * param);
      return resultPt;
   }

   /**
    * hitAxis, when given, ends as the axis whose slab last raised the entry parameter.
    */
   private boolean hitsRange(PAN_CtlPoint rayOrigin, PAN_CtlPoint rayDirection, double pickRadius, PAN_CtlRange box, PAN_CtlPoint point, PAN_CtlPoint hitAxis) {
      PAN_CtlPoint axis = new PAN_CtlPoint();
      double[] interpolate = new double[]{-3.402823466E38D, 3.402823466E38D};
      axis.setPoint(1.0D, 0.0D, 0.0D);
      if(this.clipSegment(rayOrigin, rayDirection, pickRadius, box.min, box.max, axis, interpolate) && hitAxis != null) {
         hitAxis.setPoint(1.0D, 0.0D, 0.0D);
      }

      axis.setPoint(0.0D, 1.0D, 0.0D);
      if(this.clipSegment(rayOrigin, rayDirection, pickRadius, box.min, box.max, axis, interpolate) && hitAxis != null) {
         hitAxis.setPoint(0.0D, 1.0D, 0.0D);
      }

      axis.setPoint(0.0D, 0.0D, 1.0D);
      if(this.clipSegment(rayOrigin, rayDirection, pickRadius, box.min, box.max, axis, interpolate) && hitAxis != null) {
         hitAxis.setPoint(0.0D, 0.0D, 1.0D);
      }

      // An empty interval means a miss. A hit is kept only if its entry parameter is below the
      // distance to the current point, which with a unit direction means it is nearer; point is
      // then moved there. A negative entry, where the origin is inside the box, also counts.
      if(interpolate[0] > interpolate[1]) {
         return false;
      } else {
         double currentDistance = (new PAN_CtlPoint(point)).offset(rayOrigin).norm();
         if(interpolate[0] < currentDistance) {
            this.pointAlongRay(rayOrigin, rayDirection, interpolate[0], point);
            return true;
         } else {
            return false;
         }
      }
   }

   public void paint(Graphics currentGraphics) {
   }

   /**
    * The world point is projected and a 6×6 marker is drawn at the truncated client position; the
    * method returns false for a null point or for any Throwable while drawing.
    */
   protected boolean drawHandle(Graphics currentGraphics, PAN_CtlPoint worldPoint, int style) {
      if(worldPoint == null) {
         return false;
      }

      boolean success = true;

      try {
         PAN_CtlPoint clientPoint = this.get3DController().worldToClient(worldPoint, (PAN_CtlPoint)null);
         int x = (int)clientPoint.x;
         int y = (int)clientPoint.y;
         switch(style) {
         case 0:
            currentGraphics.setColor(Color.white);
            currentGraphics.fillRect(x - 3, y - 3, 6, 6);
            currentGraphics.setColor(Color.black);
            currentGraphics.drawRect(x - 3, y - 3, 6, 6);
            break;
         case 1:
            currentGraphics.setColor(Color.white);
            // Three parallel diagonals in each direction form a thick white cross.
            currentGraphics.drawLine(x - 3, y - 4, x + 3, y + 2);
            currentGraphics.drawLine(x - 3, y - 3, x + 3, y + 3);
            currentGraphics.drawLine(x - 3, y - 2, x + 3, y + 4);
            currentGraphics.drawLine(x - 3, y + 2, x + 3, y - 4);
            currentGraphics.drawLine(x - 3, y + 3, x + 3, y - 3);
            currentGraphics.drawLine(x - 3, y + 4, x + 3, y - 2);
            break;
         default:
            Messages.error("Failed to draw point: Style not supported");
         }
      } catch (Throwable t) {
         success = false;
      }

      return success;
   }

   public VueEntity[] getEntities() {
      return this.entities;
   }

   /**
    * Replacing the set rebuilds both ranges and resets every transform.
    */
   public void setEntities(VueEntity[] entities) {
      this.entities = entities;
      this.invalidate();
      this.initialize();
   }

   public int getPressedHandle() {
      return this.pressedHandle;
   }

   public int getAxisIndex() {
      return this.axisIndex;
   }

   public int getDragHandle() {
      return this.dragHandle;
   }

   public boolean isIndependentAxes() {
      return this.independentAxes;
   }

   public boolean isUseLocalRange() {
      return this.useLocalRange;
   }

   public PAN_CtlPoint getHitPoint(PAN_CtlPoint p) {
      if(p == null) {
         p = new PAN_CtlPoint();
      }

      p.setPoint(this.hitPoint);
      return p;
   }

   public int getModifiers() {
      return this.lastModifiers;
   }

   public VueBean getBean() {
      return this.bean;
   }

   public Vue3DController get3DController() {
      return this.getBean().getController().get3DController();
   }

   public VueCamera getCamera() {
      return this.get3DController().getCamera();
   }

   PAN_CtlOrientedRange getRotatedRange() {
      // Working on a copy means the stored base range is never modified by the transform.
      PAN_CtlOrientedRange result = new PAN_CtlOrientedRange(this.baseRange);
      result.transform(this.rangeTransform);
      return result;
   }

   PAN_CtlOrientedRange getBoundingRange() {
      PAN_CtlOrientedRange result = new PAN_CtlOrientedRange(this.axisRange);
      double minExtent;
      // With dependent axes every extent takes the smallest value, making all three equal; for
      // example, extents 2, 5 and 3 become 2, 2 and 2.
      if(!this.independentAxes) {
         minExtent = 3.402823466E38D;

         int i;
         for(i = 0; i < 3; ++i) {
            minExtent = Math.min(minExtent, result.getExtent(i));
         }

         for(i = 0; i < 3; ++i) {
            result.setExtent(i, minExtent);
         }
      }

      result.transform(this.boundsTransform);
      return result;
   }

   PAN_CtlOrientedRange computeBounds(VueEntity[] ents) {
      if(ents.length == 1) {
      }

      return Vue3DUtil.getOrientedBoundingBox(ents);
   }

   /**
    * The range axes become the columns of the rotation part; no translation is set.
    */
   private HMatrix rangeToMatrix(PAN_CtlOrientedRange range) {
      HMatrix result = HMatrix.IDENTITY();
      PAN_CtlPoint axis = new PAN_CtlPoint();

      for(int i = 0; i < 3; ++i) {
         axis = range.getAxis(i, axis);

         for(int j = 0; j < 3; ++j) {
            result.setElement(j, i, axis.coord(j));
         }
      }

      return result;
   }

   /**
    * For a face handle, the two axes lying in that face are the candidates. Each is projected to a
    * client direction by subtracting the projected world origin, and the one with the smaller
    * absolute dot product with the screen drag is returned. Non-face handles give -1.
    */
   private int pickAxis(PAN_CtlOrientedRange bb) {
      PAN_CtlPoint center = bb.getCenter((PAN_CtlPoint)null);
      PAN_CtlPoint pressPt = new PAN_CtlPoint(this.pressPoint);
      PAN_CtlPoint dragPt = new PAN_CtlPoint(this.dragPoint);
      PAN_CtlPoint handleAxis = new PAN_CtlPoint();
      PAN_CtlPoint axisPt1 = new PAN_CtlPoint();
      PAN_CtlPoint axisPt2 = new PAN_CtlPoint();
      PAN_CtlPoint zeroPt = new PAN_CtlPoint();
      PAN_CtlPoint clientAxis = new PAN_CtlPoint();
      double scale = 1.0D;
      int result = -1;
      int axis1 = 0;
      int axis2 = 0;
      int origAxis = -1;
      switch(this.pressedHandle) {
      case 16385:
      case 16386:
         origAxis = 0;
         axis1 = 1;
         axis2 = 2;
         break;
      case 16387:
      case 16388:
         origAxis = 1;
         axis1 = 2;
         axis2 = 0;
         break;
      case 16389:
      case 16390:
         origAxis = 2;
         axis1 = 0;
         axis2 = 1;
      }

      if(origAxis >= 0) {
         handleAxis = bb.getAxis(origAxis, handleAxis);
         axisPt1 = bb.getAxis(axis1, axisPt1);
         axisPt2 = bb.getAxis(axis2, axisPt2);
         zeroPt.setPoint(0.0D, 0.0D, 0.0D);
         center = this.get3DController().worldToClient(center, center);
         PAN_CtlPoint hAxis = this.get3DController().worldToClient(zeroPt, zeroPt);
         PAN_CtlPoint axis1Pt = this.get3DController().worldToClient(axisPt1, axisPt1);
         axis1Pt = axis1Pt.offset(hAxis);
         PAN_CtlPoint axis2Pt = this.get3DController().worldToClient(axisPt2, axisPt2);
         axis2Pt = axis2Pt.offset(hAxis);
         hAxis.setPoint(dragPt);
         hAxis = hAxis.offset(pressPt);
         double dot2 = Math.abs(axis2Pt.dot(hAxis));
         double dot1 = Math.abs(axis1Pt.dot(hAxis));
         if(dot1 < dot2) {
            result = axis1;
         } else {
            result = axis2;
         }
      }

      return result;
   }

   /**
    * The method looks for any entity in ents that is also managed here and whose user transform no
    * longer equals the one recorded by applyToEntities; the first such entity triggers a full
    * rebuild.
    */
   public void updateEntities(VueEntity[] ents) {
      boolean updated = false;
      HMatrix userTransform = null;
      VueEntity[] newEntities = this.getEntities();
      int i = 0;

      while(i < ents.length) {
         for(int j = 0; j < newEntities.length; ++j) {
            if(ents[i] == newEntities[j]) {
               userTransform = ents[i].getEntityTransform().getUserTransform(userTransform);
               if(userTransform.equals(this.entityTransforms.get(newEntities[j]))) {
                  continue;
               }

               updated = true;
               break;
            }
         }

         if(updated) {
            break;
         }

         ++i;
      }

      if(updated) {
         this.invalidate();
         this.initialize();
         // For a single entity, the reflection flag is refreshed from its complete transform after
         // the rebuild.
         if(this.entities.length == 1) {
            this.reflected = this.entities[0].getEntityTransform().getCompleteTransform((HMatrix)null).isReflection();
         }
      }

   }

   boolean isReflected() {
      return this.reflected;
   }
}
