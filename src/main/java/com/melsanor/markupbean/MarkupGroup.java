package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/*
 * a markup group is used to group markup objects.
 */
class MarkupGroup extends MarkupEntityImpl {

private boolean boundsFlag = false;

  /*
   * the constructor
   */
public MarkupGroup() {
}

/*
 * the copy constructor
 */
public MarkupGroup(MarkupGroup group) {
    super(group);
    // Only the boundsFlag value is copied from the source group; the children are handled by the
    // super copy constructor.
    this.boundsFlag = group.findFireableChild();
}

/*
 * interface to MarkupEntity
 */
public MarkupEntityImpl copyEntity() {
    return new MarkupGroup(this);
}

/*
 * overridden
 */
public MarkupEntitySpec getFullEntitySpec() {
    // The full spec wraps the group's own entity spec in a GroupSpec.
    return (MarkupEntitySpec)(new GroupSpec(getEntitySpec()));
}

/*
 * nothing to draw ....
 */
protected void drawShape(CGraphics2D g) {
}

public void initEntity(MarkupEntitySpec entitySpec) {
}

/**
 * overridden
 */
public MarkupEntity getHitEntity(PAN_CtlPoint ctlPoint) {
  // A group has no shape of its own, so it counts as hit only through its visible children.
  if(this.isVisible() && this.isEntityHit(ctlPoint)) {
    return this;
  }
  return null;
}

/**
 * overridden to select the group only if it is selectable
 */
public void setSelected(boolean isSelected) {
  // When the group is not selectable the call is ignored and the selection state stays as it was.
  if(isSelectable())
    setSelectedFlag(isSelected);
}


public boolean isEntityHit(PAN_CtlPoint ctlPoint) {
    //returns true if one ore more children are hit by ctlPoint
    return areChildrenHit(ctlPoint);
}

protected PAN_CtlPolygon getEntityControlPoints() {
  // Group control points exist only under an active page transform; otherwise this returns null.
  if(hasPageTransform()) {
    PAN_CtlRange ctlRange = getEntityBoundingRect();
    if(ctlRange != null) {
      //transform range to device coordinates
      getMarkupBean3().worldToDevice(ctlRange);
      // The four corner points come from the children's bounds after conversion to device
      // coordinates.
      PAN_CtlPolygon ctlPolygon = getControlPointsFromBoundingBox(ctlRange);
      getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(ctlPolygon);
      return ctlPolygon;
    }
  }

  return null;
}

public void setControlPoints(PAN_CtlPolygon ctlPolygon, int point) {
  if(hasPageTransform())
    setEntityControlPoints(ctlPolygon, point);
  else
    super.setControlPoints(ctlPolygon, point);
}

protected void setEntityControlPoints(PAN_CtlPolygon ctlPolygon, int point) {
  try {
    // A point of -1 means move: every child is shifted by one common offset instead of being
    // resized.
    if(point == -1) {
      //move all children:
      //get current entity control points
      PAN_CtlRange ctlRange = getEntityBoundingRect();

      //transform range to device coordinates
      getMarkupBean3().worldToDevice(ctlRange);

      //compute movement of ctl polygon center
      PAN_CtlPoint ctlPolygonCenter = ctlRange.center(null);
      // transformPoint writes into its second argument, so the center object itself now holds the
      // transformed value.
      PAN_CtlPoint offsetCenter = getMarkupBean3().getPageTransform().transformForward(ctlPolygonCenter, ctlPolygonCenter);

      //compute movement of passed in ctl polygon
      getMarkupBean3().getPageTransform().transformInversePolygonInPlace(ctlPolygon);
      ctlPolygonCenter = ctlPolygon.getBounds().getCenter();
      PAN_CtlPoint newOffsetCenter = getMarkupBean3().getPageTransform().transformForward(ctlPolygonCenter, ctlPolygonCenter);

      //calc total offset
      PAN_CtlPoint totalOffset = offsetCenter;
      // The offset is the old transformed center minus the new one, as offset() below subtracts
      // it from each child point: centers (10,0) and (30,0) give (-20,0), a move by (20,0).
      totalOffset.offset(newOffsetCenter);

      //get intial reference points
      MarkupEntityImpl firstChild = null;
      // firstChild and lastChild are never assigned below.
      MarkupEntityImpl lastChild = null;
      for(int i = 0; i < getChildCount(); i ++) {
        MarkupEntityImpl child = (MarkupEntityImpl)getChild(i);
        //get control points control polygon
        PAN_CtlPolygon entityCtlPolygon = child.getEntityControlPoints();

        //now w have a direction. add it to each child
        for(int j = 0; j < entityCtlPolygon.npoints; j ++) {
          // Every child gets the same offset, so their positions relative to each other do not
          // change.
          entityCtlPolygon.points[j].offset(totalOffset);
        }

        //finally pass back updated polugon
        child.setEntityControlPoints(entityCtlPolygon,  point);
      }
    } else {
      //resize: use the passed in point and its opposite point
        PAN_CtlPolygon ctlPoly = new PAN_CtlPolygon(2);

        int pt = point;

        //set bounding rectangle of an entity
        int newpt = pt + 2;
          if (newpt > 3)
            newpt -= 4;

        ctlPoly.addPoint(ctlPolygon.points[pt]);
        ctlPoly.addPoint(ctlPolygon.points[newpt]);

        //transform back to world coordinates
        getMarkupBean3().getPageTransform().transformInversePolygonInPlace(ctlPoly);
        PAN_CtlRange range = new PAN_CtlRange(ctlPoly.getBounds());
        getMarkupBean3().deviceToWorld(range);
        // The new world rectangle is passed on to scaleChildren through the bounding-rect setter.
        setEntityBoundingRect(range);
    }

  } catch(Exception e) {
  }
}

public void _drawBorder(CGraphics2D g) {
  if(hasPageTransform()) {
    try {
      //get entity bounding rect
      PAN_CtlRange ctlRange = getEntityBoundingRect();
      // The border is drawn in device space under an identity transform, so its thickness and the
      // 9-unit handles do not change with zoom.
      getMarkupBean3().worldToDevice(ctlRange);

      //get control points from bounding box
      PAN_CtlPolygon ctlPolygon = getControlPointsFromBoundingBox(ctlRange);

      //push transform
      Transform2D oldXForm = g.getTransform();
      // The old transform is restored only on the normal path; an exception thrown after this line
      // leaves the identity transform set on g.
      g.setTransform(new Transform2D());

      //set stroke width
      CStroke oldStroke = g.getStroke();
      g.setStroke(LineType.createStroke(2));

      g.draw(ctlRange.to2DPolygon(null));

      //revert to old stroke
      g.setStroke(oldStroke);

      //get resize box size
      double resizeBox = 9;

      //draw rectangles
      for(int i = 0; i < ctlPolygon.npoints; i ++) {
        // Each handle is 9 units square and centered on its corner point.
        g.drawRect(ctlPolygon.points[i].x - resizeBox*.5, ctlPolygon.points[i].y - resizeBox*.5, resizeBox, resizeBox);
      }

      //revert to old transform
      g.setTransform(oldXForm);
    } catch(Exception e) {
    }
  } else {
    super.drawBorder(g);
  }

}

public final PAN_CtlPolygon[] getEntityAndChildControlPoints() {
    PAN_CtlPolygon[] ctlPolygons = new PAN_CtlPolygon[1];
    // Returns a single polygon for the whole group and never one per child.
    ctlPolygons[0] = getEntityControlPoints();
    return ctlPolygons;
}

/**
 * A group's bounds always come from its children; it has no geometry of its own.
 */
public final PAN_CtlRange getEntityBoundingRect() {
   return getChildrenBoundingRect();
}
public final PAN_CtlRange getBoundingRect() {
   return getChildrenBoundingRect();
}
public final PAN_CtlRange getEntitiesBoundingRect() {
   return getChildrenBoundingRect();
}
public final void setEntityBoundingRect(PAN_CtlRange ctlRange) {
  // With no children there is nothing to scale, so the request is ignored.
  if(getChildCount() > 0) {
    scaleChildren(getChildrenBoundingRect(), ctlRange);
  }
}

public final void setBoundingRect(PAN_CtlRange ctlRange) {
  if(getChildCount() > 0) {
    scaleChildren(getChildrenBoundingRect(), ctlRange);
  }
}

/*
 * returns true if one of the children is fireable
 */
public boolean isFireable() {
  boolean isFireable = false;
  //for all children:
  for(int i = 0; i < getChildCount(); i ++) {
    MarkupEntityImpl child = (MarkupEntityImpl)getChild(i);
    if(child.isFireable())
      isFireable = true;
   }
  return isFireable;
}

/*
 * fires first found firable child entity
 */
@Override
protected boolean fireDesigner() {
  //for all children:
  for(int i = 0; i < getChildCount(); i ++) {
    // Only the first fireable child in index order is fired.
    MarkupEntityImpl child = (MarkupEntityImpl)getChild(i);
    if(child.isFireable())
      return child.fire();
  }
  return false;
}

/*
 * removes the children that are not copyable, recursing into child groups
 */
void getFireHandler() {
  //loop through all children from front (top) to back ....
  for (int i = getChildCount() - 1; i >= 0; i-- ) {
    MarkupEntity e = getChild(i);
    if ( !((MarkupEntityImpl)e).isCopyable() )
      removeChild( e );
    else
      if ( e instanceof MarkupGroup)
        ((MarkupGroup) e).getFireHandler();
  }
}

  public int getEntityType() {
      // group entity type
      return 25;
  }

 /**
   * return the curent user defined entities name
   */
  public String getUDEName() {
      return "ude_grop.dll";
  }

  public void read( ConvertedInputStream input ) throws IOException {
  }

  public void write( ConvertedOutputStream output ) throws IOException {
  }
  public PAN_CtlRange getEntitiesDeviceBoundingRect()	{
	  PAN_CtlRange ctlRange = getEntitiesBoundingRect();
	  if(ctlRange != null)
		  getMarkupBean3().worldToDevice(ctlRange);
	  return ctlRange;
  }

  private boolean hasPageTransform() {
    if(getMarkupBean3() != null) {
      // The page transform is only checked for being active once a bean is present; a group with
      // no bean is treated as having none.
      return !getMarkupBean3().getPageTransform().isIdentity();
    }

    return false;
  }

    boolean findFireableChild() {
        // Returns the stored boundsFlag only; the children are not examined.
        return this.boundsFlag;
    }

    void setBoundsFlag(boolean boundsFlag) {
        this.boundsFlag = boundsFlag;
    }

    public boolean supportsSpecialLineStyle() {
        return true;
    }
}
