/*
 * Receives callbacks as points are added, moved, ended or cancelled, each identified by an id,
 * plus a display type setting.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

public interface PointListener {
	public void addPoint(PAN_CtlPoint p, int id, int numPointsSoFar);
	public boolean movePoint(PAN_CtlPoint p, int id);
	public boolean endMovePoint(PAN_CtlPoint p, int id);
	public void startMovePoint(PAN_CtlPoint p, int id);
	public void endPoint(PAN_CtlPoint p);
	public boolean cancelPoint(PAN_CtlPoint p, int id);
	public void setDisplayType(int disp);
}
