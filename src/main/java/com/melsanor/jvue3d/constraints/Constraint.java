package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class that handles general alignment constraints.
 * 
 */
class Constraint
{
    /**
     * The constraint is a point (coincident) constraint.
     */
    public static final int TYPE_POINT = 0;

    /**
     * The constraint is a line (collinear) constraint.
     */
    public static final int TYPE_LINE = 1;

    /**
     * The constraint is a plane (coplanar) constraint.
     */
    public static final int TYPE_PLANE = 2;

    /**
     * There is no constraint.
     */
    public static final int TYPE_NONE = 3;

    /**
     * The mode is a residual alignment.
     */
    public static final int MODE_ALIGNED = 1;

    /**
     * There is no alignment.
     */
    public static final int MODE_NONE = 3;

    /**
     * Value for the solver precision.
     */
    private static final double EPSILON = 0.0000001;

    /**
     * The type of the alignment.
     */
    private int type;

    /**
     * The mode of the alignment.
     */
    private int mode;

    /**
     * The origin.
     */
    private PAN_CtlPoint origin;

    /**
     * The direction.
     */
    private PAN_CtlPoint direction;

    /**
     * The target.
     */
    private PAN_CtlPoint target;

    /**
     * The target direction.
     */
    private PAN_CtlPoint targetDirection;

    /**
     * Constructor.
     * 
     * @param type
     *            the type of alignment.
     * @param origin
     *            the origin of the alignment.
     * @param target
     *            the target of the alignment.
     * @param mode
     *            the mode of alignement.
     * @param edir
     *            the direction.
     * @param targetDir
     *            the target direction.
     * @param flip
     *            whether or not the direction is flipped.
     */
    public Constraint(int type, PAN_CtlPoint origin, PAN_CtlPoint target, int mode, PAN_CtlPoint edir,
            PAN_CtlPoint targetDir, boolean flip)
    {
        // Fresh points are allocated and the arguments are copied in, so later changes the caller
        // makes to those arguments do not reach this constraint.
        this.origin = new PAN_CtlPoint();
        this.direction = new PAN_CtlPoint();
        this.target = new PAN_CtlPoint();
        this.targetDirection = new PAN_CtlPoint();
        this.type = type;
        this.mode = mode;
        this.origin.setPoint(origin);
        this.direction.setPoint(edir);
        this.target.setPoint(target);
        this.targetDirection.setPoint(targetDir);
        // Flipping negates the stored target direction once, at construction. Every later use sees
        // the negated value.
        if (flip)
        {
            this.targetDirection.scale(-1);
        }
    }

    /**
     * Gets the orientation.
     * 
     * @param cdir
     *            the control point
     * @param ctgt
     *            the target control point
     * 
     * @return a flag
     */
    public boolean getOrientation(PAN_CtlPoint cdir, PAN_CtlPoint ctgt)
    {
        // Check for no mode
        if (mode == MODE_NONE)
        {
            return false;
        }
        boolean rval = true;

        // Check for null direction argument
        if (cdir == null)
        {
            Messages.error("null direction passed to getOrientationConstraint");
            rval = false;
        }
        else
        {
            cdir.setPoint(direction);
        }

        // Check for null direction argument
        if (ctgt == null)
        {
            Messages.error("null direction passed to getOrientationConstraint");
            rval = false;
        }
        else
        {
            ctgt.setPoint(targetDirection);
        }

        return rval;
    }

    /**
     * adds the system of unconstrained equations to the current vector of eqns
     * 
     * @param trans
     *            the current transform
     * @param eqns
     *            the current equation system
     * 
     * @return a flag
     */
    public boolean addEquations(HMatrix trans, Vector eqns)
    {
        // Check for no type
        if (type == TYPE_NONE)
        {
            return false;
        }

        // Always transform the target in using this transformation matrix
        PAN_CtlPoint ct = trans.transform(target, null);
        if (eqns != null)
        {
            switch (type)
            {
                case TYPE_PLANE:
                {
                    // Use the constraint direction if it is different from
                    // zero. Track aligned will not apply at this time.
                    PAN_CtlPoint cr;
                    // When direction is exactly zero, the transformed target direction is used as
                    // the plane normal instead.
                    if (direction.norm() != 0.0)
                    {
                        cr = new PAN_CtlPoint(direction);
                    }
                    else
                    {
                        cr = trans.transformRelative(targetDirection, null);
                    }

                    // Set up a single general equation
                    double[] eqn = new double[4];
                    eqn[0] = cr.x;
                    eqn[1] = cr.y;
                    eqn[2] = cr.z;
                    PAN_CtlPoint ox = new PAN_CtlPoint(ct);

                    // While we are at it compute the last term.
                    PAN_CtlPoint lt = new PAN_CtlPoint();
                    lt.setPoint(origin);
                    lt = ox.add(lt, -1);
                    // This gives n.(ct - origin) + n.t = 0, so after translation by t the target
                    // lies in the plane through origin.
                    eqn[3] = lt.dot(cr);

                    // Add coplanar equation for this translation vector
                    eqns.addElement(eqn);
                    break;
                }
                case TYPE_LINE:
                {
                    // Use the constraint direction if it is different from
                    // zero. Track aligned will not apply at this time.
                    PAN_CtlPoint cr;
                    if (direction.norm() != 0.0)
                    {
                        cr = new PAN_CtlPoint(direction);
                    }
                    else
                    {
                        cr = trans.transformRelative(targetDirection, null);
                    }
                    PAN_CtlPoint ox = new PAN_CtlPoint(ct);

                    // We will be using the cross product equation used to
                    // determine point and direction given two lines.
                    PAN_CtlPoint lt = new PAN_CtlPoint();
                    lt.setPoint(ox);
                    lt.add(origin, -1);
                    // Each row is one component of (ct + t - origin) x cr = 0, written as linear
                    // in t. The three rows are rank 2, since only motion across the line is fixed.
                    PAN_CtlPoint cx = lt.cross(cr);
                    double[] tx = new double[4];
                    tx[0] = 0;
                    tx[1] = cr.z;
                    tx[2] = -cr.y;
                    tx[3] = cx.x;
                    double[] ty = new double[4];
                    ty[0] = -cr.z;
                    ty[1] = 0;
                    ty[2] = cr.x;
                    ty[3] = cx.y;
                    double[] tz = new double[4];
                    tz[0] = cr.y;
                    tz[1] = -cr.x;
                    tz[2] = 0;
                    tz[3] = cx.z;

                    // Add the equations for translation in x, y, and z
                    eqns.addElement(tx);
                    eqns.addElement(ty);
                    eqns.addElement(tz);
                    break;
                }
                case TYPE_POINT:
                {
                    // Set up equations for translation in x, y, and z
                    // insert the equations
                    double[] tx = new double[4];
                    tx[0] = 1;
                    tx[1] = 0;
                    tx[2] = 0;
                    // Each row reads t_i + (ct_i - origin_i) = 0, so t = origin - ct. For example,
                    // ct (1,2,3) and origin (0,0,0) give t = (-1,-2,-3).
                    tx[3] = ct.x - origin.x;
                    double[] ty = new double[4];
                    ty[0] = 0;
                    ty[1] = 1;
                    ty[2] = 0;
                    ty[3] = ct.y - origin.y;
                    double[] tz = new double[4];
                    tz[0] = 0;
                    tz[1] = 0;
                    tz[2] = 1;
                    tz[3] = ct.z - origin.z;

                    // Add the equations for translation in x, y, and z
                    eqns.addElement(tx);
                    eqns.addElement(ty);
                    eqns.addElement(tz);
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
        else
        {
            Messages.error("Unable to add equation to system");
            return false;
        }
    }

    /**
     * Checks if all the constraints are satisfied.
     * 
     * @param trans
     *            the transformation matrix.
     * 
     * @return a flag
     */
    public boolean isSatisfied(HMatrix trans)
    {
        // In this case constraint is satisfied
        if ((mode == MODE_NONE) && (type == TYPE_NONE))
        {
            return true;
        }

        // Check for track aligned mode
        if (mode == MODE_ALIGNED)
        {
            // In aligned mode the rotated target direction must be parallel to direction, with
            // each cross-product component within EPSILON. Opposite directions also pass.
            PAN_CtlPoint tr = trans.transformRelative(targetDirection, null);
            PAN_CtlPoint cp = tr.cross(direction);
            double nrm = cp.x;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = cp.y;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = cp.z;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
        }

        // Check for no type
        if (type == TYPE_NONE)
        {
            return true;
        }

        // Check for coplanar constraint
        PAN_CtlPoint ct;
        PAN_CtlPoint cr;
        if (type == TYPE_PLANE)
        {
            // Check in plane constraint
            ct = trans.transform(target, null);
            // A zero direction takes the rotated target direction as the normal, as addEquations does.
            cr = (direction.norm() != 0.0) ? direction : trans.transformRelative(targetDirection, null);
            // The transform returns a new point, so subtracting origin from ct leaves origin unchanged.
            return (Math.abs(cr.dot(ct.add(origin, -1))) <= EPSILON);
        }

        // Check for collinear constraint
        if (type == TYPE_LINE)
        {
            // Check the line constraint using the equation of two lines
            cr = (direction.norm() != 0.0) ? direction : trans.transformRelative(targetDirection, null);
            cr = cr.cross(trans.transform(target, null).add(origin, -1));
            double nrm = cr.x;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = cr.y;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = cr.z;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            return true;
        }

        // Check for coincident constraint
        if (type == TYPE_POINT)
        {
            // The transform returns a new point, so subtracting from ct leaves target unchanged.
            ct = trans.transform(target, null);
            ct.add(origin, -1);
            double nrm = ct.x;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = ct.y;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            nrm = ct.z;
            if (Math.abs(nrm) > EPSILON)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Get extra point coincidental constraints
     * 
     * @param cpts
     *            the vector of coincident points list
     * @param oclinear
     *            the vector of collinear directions list
     * @param oplanar
     *            the vector of coplanar point groups
     */
    public void collectExtraCoincidentPoints(Vector cpts, Hashtable oclinear, Hashtable oplanar)
    {
        // Coincident points
        if ((type == TYPE_POINT) && (mode == MODE_NONE))
        {
            // Check argument
            if (cpts == null)
            {
                Messages.error("null argument passed to getExtraCoincidentConstraint");
                // A replacement collection is local only, so whatever is added to it is discarded.
                cpts = new Vector();
            }

            // Insert origin and target in vector
            cpts.addElement(new PAN_CtlPoint(origin));
            cpts.addElement(new PAN_CtlPoint(target));
        }

        // Collinear points
        if ((type == TYPE_LINE) && (mode == MODE_NONE))
        {
            // Check argument
            if (oclinear == null)
            {
                Messages.error("null argument passed to getExtraCoincidentConstraint");
                oclinear = new Hashtable();
            }

            // Manage the insert value
            PAN_CtlPoint cko = origin;
            PAN_CtlPoint ckd = targetDirection;
            // When the target direction is zero, the key becomes direction and the stored point
            // becomes target.
            if ((Math.abs(targetDirection.x) <= EPSILON) && (Math.abs(targetDirection.y) <= EPSILON)
                    && (Math.abs(targetDirection.z) <= EPSILON))
            {
                cko = target;
                ckd = direction;
            }

            // Add point to vector associated with the target direction
            // if the direction is properly defined.
            if ((ckd == null) || (ckd.norm() < EPSILON))
            {
                return;
            }

            // Get the mapping of the target direction
            Vector vct = (Vector) oclinear.get(ckd);

            // Check if the direction key was found. If not create a
            // new vector and enter it into the hash table, then add the
            // new value to the created vector. If found directly use
            // this vector.
            if (vct == null)
            {
                vct = new Vector();
                vct.addElement(new PAN_CtlPoint(cko));

                // Can't just insert the control point since it will mess
                // up the object when the control point is modified
                oclinear.put(new PAN_CtlPoint(ckd), vct);
            }
            else
            {
                // Insert with the direction key
                vct.addElement(new PAN_CtlPoint(cko));
            }
        }

        // Coplanar points
        if ((type == TYPE_PLANE) && (mode == MODE_NONE))
        {
            // Check argument
            if (oplanar == null)
            {
                Messages.error("null argument passed to getExtraCoincidentConstraint");
                oplanar = new Hashtable();
            }

            // Manage the insert value
            PAN_CtlPoint cko = origin;
            PAN_CtlPoint ckd = targetDirection;
            if ((Math.abs(targetDirection.x) <= EPSILON) && (Math.abs(targetDirection.y) <= EPSILON)
                    && (Math.abs(targetDirection.z) <= EPSILON))
            {
                cko = target;
                ckd = direction;
            }

            // Add point to vector associated with the target direction
            // of the direction is properly defined.
            if ((ckd == null) || (ckd.norm() < EPSILON))
            {
                return;
            }

            // Get the mapping of the target direction
            Vector vct = (Vector) oplanar.get(ckd);
            if (vct == null)
            {
                vct = new Vector();
                vct.addElement(new PAN_CtlPoint(cko));

                // Can't just insert the control point since it will mess
                // up the object when the control point is modified
                oplanar.put(new PAN_CtlPoint(ckd), vct);
            }
            else
            {
                // Insert with the direction key
                vct.addElement(new PAN_CtlPoint(cko));
            }
        }
    }
}
