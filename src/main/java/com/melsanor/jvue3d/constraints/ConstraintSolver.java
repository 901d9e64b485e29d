package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Helper class for solving constraints.
 * 
 */
class ConstraintSolver
{
    /**
     * Value for the precision of the solver.
     */
    private static final double EPSILON = 0.0000001;

    /**
     * Solves the constraints.
     * 
     * @param constraints
     *            the set of constraints.
     * @param body
     *            the point kept fixed by the rotation.
     * 
     * @return the best transformation.
     */
    public HMatrix solve(Vector constraints, PAN_CtlPoint body)
    {
        HMatrix result;

        // Each mirror mode 0, 1, 2 is tried in order, and the first mode that yields a transform
        // wins. Null means no mode fits the constraints.
        for (int i = 0; i < 3; i++)
        {
            result = solveForAxis(constraints, body, i);

            if (result != null)
            {
                return result;
            }
        }

        return null;
    }

    /**
     * Solves the constraints with respect to a mirroring.
     * 
     * @param constraints
     *            the set of constraints.
     * @param body
     *            the point kept fixed by the rotation.
     * @param mirror
     *            the mirror mode.
     * 
     * @return the best transformation.
     */
    private HMatrix solveForAxis(Vector constraints, PAN_CtlPoint body, int mirror)
    {
        int i;

        // If there are no constraints set to have unlimited degrees of freedom.
        if ((constraints == null) || (constraints.size() == 0))
        {
            // With no constraints at all, the identity is returned, so the body stays where it is.
            return new HMatrix();
        }

        // Extract only orientation constraints
        Vector orientConstrs = new Vector();
        // Only direction pairs feed the rotation. The translation is solved later from every
        // constraint, orientation or not.
        extractOrientationConstraints(constraints, orientConstrs);

        // Build the system transform
        HMatrix system = buildRotation(orientConstrs, mirror);

        // Null means the directions cannot be met by one rotation under this mirror mode. The
        // caller then tries the next mode.
        if (system == null)
        {
            return null;
        }

        // Apply the system transform to the body point so all that's left is
        // to solve
        // for the translation term.
        if (body != null)
        {
            // This translation makes the body point a fixed point of the rotation. The body maps
            // to R*b, so the shift is b - R*b. For example, a body at (1,0,0) under a 90 degree
            // turn about z maps to (0,1,0), so the shift is (1,-1,0).
            PAN_CtlPoint cp = system.transform(body, null);
            cp.add(body, -1.0);
            cp.scale(-1.0);
            system.translate(cp, true);
        }

        // Generate a system to solve for the translation
        Vector eqns = new Vector();
        // The equations are built after the body correction, so every constraint sees the rotation
        // with that pivot already applied.
        for (i = 0; i < constraints.size(); i++)
        {
            ((Constraint) constraints.elementAt(i)).addEquations(system, eqns);
        }

        // Use the system of equations to solve for the translation term
        PAN_CtlPoint trans = solveTranslation(eqns);
        // When the linear system has no solution, this mirror mode fails as a whole.
        if (trans == null)
        {
            return null;
        }

        // Set the translation in the system transform and return it
        system.translate(trans, false);
        return system;
    }

    /**
     * Extracts the orientation constraint.
     * 
     * @param constraints
     *            the set of constraints.
     * @param oconstrs
     *            the output vector with only orientation constraints.
     */
    private void extractOrientationConstraints(Vector constraints, Vector oconstrs)
    {
        int i;

        if (oconstrs == null)
        {
            Messages.error("null argument passed to extractOrientationConstraints");
            return;
        }

        // List of the extra coincident points
        Vector extraCoin = new Vector();

        // A hash table with key value = vector of the origin
        // point and with values = keys = vector of the target
        // point. This is used track alignment (collinear)
        // constraints
        Hashtable extraCollinearOrigin = new Hashtable();

        // A hash table with key value = normal of the alignment
        // direction and values = points on the alignment plane
        Hashtable extraCoplanarNormals = new Hashtable();

        // Extract the new constraints and process any point
        // and line and plane constraints.
        PAN_CtlPoint cdir = new PAN_CtlPoint();
        // The same two scratch points are reused on every pass. Each pair stored below is
        // therefore copied, so later passes do not overwrite it.
        PAN_CtlPoint ctgt = new PAN_CtlPoint();
        for (i = 0; i < constraints.size(); i++)
        {
            Constraint cnst = (Constraint) constraints.elementAt(i);

            // Orientation constraint
            if (cnst.getOrientation(cdir, ctgt))
            {
                // Pairs with near-zero length, within EPSILON, are dropped so a zero vector never
                // enters the cross products.
                if ((cdir != null) && (cdir.norm() > EPSILON) && (ctgt != null) && (ctgt.norm() > EPSILON))
                {
                    oconstrs.addElement(new OrientationPair(new PAN_CtlPoint(cdir), new PAN_CtlPoint(ctgt), false));
                }
            }

            // Point, line, and plane constraints
            cnst.collectExtraCoincidentPoints(extraCoin, extraCollinearOrigin, extraCoplanarNormals);
        }

        // Get the extra coincident / collinear / coplanar from extra
        // points. Do so by always examining four points at a time.
        for (i = extraCoin.size() - 1; i > 2; i = i - 2)
        {
            // Get the vector of the coincident points.
            PAN_CtlPoint cob = new PAN_CtlPoint((PAN_CtlPoint) extraCoin.elementAt(i));
            cob.add((PAN_CtlPoint) extraCoin.elementAt(i - 2), -1);
            PAN_CtlPoint ceb = new PAN_CtlPoint((PAN_CtlPoint) extraCoin.elementAt(i - 1));
            ceb.add((PAN_CtlPoint) extraCoin.elementAt(i - 3), -1);

            // Just insert the new constraint if the norm is large enough
            if ((cob.norm() > EPSILON) && (ceb.norm() > EPSILON))
            {
                cob.normalize();
                ceb.normalize();
                oconstrs.addElement(new OrientationPair(new PAN_CtlPoint(cob), new PAN_CtlPoint(ceb), true));
            }
        }

        // Get the set of extra collinear
        for (Enumeration e = extraCollinearOrigin.keys(); (e != null) && (e.hasMoreElements());)
        {
            // Get the origin of each collinear constraint
            PAN_CtlPoint co = (PAN_CtlPoint) e.nextElement();

            // Get the points on the linear constraint
            Vector gp = (Vector) extraCollinearOrigin.get(co);

            // Only one point, so no extra constraint
            if ((gp == null) || (gp.size() < 2))
            {
                continue;
            }

            // Compute the other constraints with the first point
            PAN_CtlPoint fp = (PAN_CtlPoint) gp.elementAt(0);
            // Every other point on the line is differenced against the first one. Each
            // non-degenerate difference gives a direction that must map onto the line key.
            for (i = 1; i < gp.size(); i++)
            {
                PAN_CtlPoint cd = new PAN_CtlPoint((PAN_CtlPoint) gp.elementAt(i));
                cd.add(fp, -1);
                if (cd.norm() > EPSILON)
                {
                    cd.normalize();
                    oconstrs.addElement(new OrientationPair(cd, new PAN_CtlPoint(co), true));
                }
            }
        }

        // Use the two points and the linear constraint to get the
        // extra coplanar constraint
        PAN_CtlPoint cv1 = new PAN_CtlPoint();
        PAN_CtlPoint cv2 = new PAN_CtlPoint();
        for (Enumeration e = extraCollinearOrigin.keys(); (e != null) && (e.hasMoreElements());)
        {
            // Get the origin of each collinear constraint
            PAN_CtlPoint co = (PAN_CtlPoint) e.nextElement();

            // Get the points on the linear constraint
            Vector gp = (Vector) extraCollinearOrigin.get(co);

            // Fewer than three points, so no extra constraint
            if ((gp == null) || (gp.size() < 3))
            {
                continue;
            }

            // Compute the other constraints with the first point
            PAN_CtlPoint fp = (PAN_CtlPoint) gp.elementAt(0);
            PAN_CtlPoint sp = (PAN_CtlPoint) gp.elementAt(1);
            PAN_CtlPoint tp;
            // The three points move forward one place each pass, so every consecutive triple is
            // tested. Only triples that are not collinear add a normal constraint.
            for (i = 2; i < gp.size(); i++)
            {
                tp = (PAN_CtlPoint) gp.elementAt(i);

                // Compute the vectors on the plane
                cv1.setPoint(sp);
                cv1.add(fp, -1.0);
                cv2.setPoint(tp);
                cv2.add(fp, -1.0);

                // Compute the norm, and if large enough (non collinear) add
                // the planar constraint.
                PAN_CtlPoint pn = cv1.cross(cv2);
                // A cross product at or below EPSILON means the three points are collinear and
                // define no plane.
                if (pn.norm() > EPSILON)
                {
                    pn.normalize();
                    oconstrs.addElement(new OrientationPair(pn, new PAN_CtlPoint(co), true));
                }

                // Don't forget to update the points for future comparisions
                fp = sp;
                sp = tp;
            }
        }
    }

    /**
     * Builds the rotational component of the system.
     * 
     * @param oconstrs
     *            the set of only orientational constraints.
     * @param mirror
     *            the mirror mode.
     * 
     * @return the rotational component of the system.
     */
    private HMatrix buildRotation(Vector oconstrs, int mirror)
    {
        // Check for invalid argument
        if ((oconstrs == null) || (oconstrs.size() == 0))
        {
            // With no orientation constraints the rotation is left free, so the identity is used.
            return new HMatrix();
        }

        // Number of constraints
        int mreq = 0; // minimum constraints required to solve
        // mreq counts how many basis columns are filled so far: 1 means one, 2 means two, 3 means
        // all of them.
        int mact = 0; // actual number of constraints that will be used

        // The zero vector
        PAN_CtlPoint zp = new PAN_CtlPoint(0.0, 0.0, 0.0);

        // Set up arrays of 3 points
        PAN_CtlPoint cs[] = new PAN_CtlPoint[3];
        PAN_CtlPoint tg[] = new PAN_CtlPoint[3];

        // Set up the first point
        OrientationPair ocn = (OrientationPair) oconstrs.elementAt(0);
        cs[0] = ocn.direction;
        tg[0] = ocn.target;
        mreq = 1;
        mact = oconstrs.size();

        // Check for a collinear constraint for a 2D mirror
        if (mirror == 1)
        {
            if (!ocn.flipped)
            {
                return null;
            }
            // The result of scale is assigned here. At the later mirror 2 negation the return
            // value is ignored.
            tg[0] = tg[0].scale(-1.0);
        }

        // get the next cross producting vector
        for (int i = 1; i < mact; i++)
        {
            ocn = (OrientationPair) oconstrs.elementAt(i);

            // Compute a cross product to see if we are collinear to
            // the first constraint point.
            PAN_CtlPoint tt = ocn.target;
            PAN_CtlPoint cp = tg[0].cross(tt);

            // If the cross product is zero the constraint is
            // collinear
            if (cp.equals(zp))
            {
                continue;
            }

            // We will be using the second point, so remember it
            cs[1] = ocn.direction;
            tg[1] = ocn.target;

            // Check for a collinear constraint for a 2D mirror
            if (mirror == 2)
            {
                if (!ocn.flipped)
                {
                    return null;
                }
                tg[1].scale(-1.0);
            }
            mreq = 2;
            break;
        }

        // Check if a third vector is required (basis vector)
        if (mreq == 1)
        {
            // The second point lies on the first point
            PAN_CtlPoint cpt = cs[0].cross(tg[0]);

            // If they are exactly the same dot product must be positive
            if (cpt.equals(zp))
            {
                // If they have a positive dot product we are
                // guaranteed to get an orientation matrix that
                // rotates cs[0] into tg[0]; else we must negate one of
                // the parameters
                double cd = cs[0].dot(tg[0]);

                // Get the orientation matrix
                HMatrix matCst;
                if (cd >= 0)
                {
                    matCst = new HMatrix();
                }
                else
                {
                    PAN_CtlPoint cax = cs[0].getOrthogonalDirection();
                    matCst = new HMatrix(cax, Math.PI);
                }

                // Make sure all constraints match
                boolean cMatch = true;
                // The candidate is accepted only if it maps every target exactly onto its
                // direction. Otherwise no single rotation exists.
                for (int k = 0; k < mact; k++)
                {
                    ocn = (OrientationPair) oconstrs.elementAt(k);
                    PAN_CtlPoint tt = matCst.transform(ocn.target, null);
                    if (!ocn.direction.equals(tt))
                    {
                        cMatch = false;
                        break;
                    }
                }

                if (cMatch)
                {
                    return matCst;
                }
                else
                {
                    return null;
                }
            }

            // There is a valid basis vector, make it unique
            cpt.normalize();
            // The common axis is used for both sides, so it becomes the second column of both
            // frames.
            cs[1] = cpt;
            tg[1] = cpt;
            mreq = 2;
        }

        // Generate the basis vectors for other two and last point
        if (mreq == 2)
        {
            // Get another basis vector for the group
            PAN_CtlPoint cpt = tg[0].cross(tg[1]);
            // The third column is the cross product of the first two, which completes each frame
            // to a right-handed triple.
            cpt.normalize();
            tg[2] = cpt;

            // Get the third basis vector for the first group
            cpt = cs[0].cross(cs[1]);
            cpt.normalize();
            cs[2] = cpt;
            mreq = 3;
        }

        // Compute matrix m[g] which aligns the group to the basis
        HMatrix matg = new HMatrix();
        matg.setElement(0, 0, cs[0].x);
        matg.setElement(1, 0, cs[0].y);
        matg.setElement(2, 0, cs[0].z);
        matg.setElement(0, 1, cs[1].x);
        matg.setElement(1, 1, cs[1].y);
        matg.setElement(2, 1, cs[1].z);
        matg.setElement(0, 2, cs[2].x);
        matg.setElement(1, 2, cs[2].y);
        matg.setElement(2, 2, cs[2].z);

        // Get the inverse of m[m], i.e. the matrix that aligns
        // the points of m[k] in the order of the group to the basis.
        double[][] matm = new double[3][3];
        matm[0][0] = tg[0].x;
        matm[1][0] = tg[0].y;
        matm[2][0] = tg[0].z;
        matm[0][1] = tg[1].x;
        matm[1][1] = tg[1].y;
        matm[2][1] = tg[1].z;
        matm[0][2] = tg[2].x;
        matm[1][2] = tg[2].y;
        matm[2][2] = tg[2].z;

        // Invert the matrix.
        double[][] minv = new double[3][3];
        // If the inversion fails, the error is logged and solving continues with whatever minv
        // holds.
        if (!GeometryMath.invertMatrix(matm, minv))
        {
            Messages.error("Matrix inversion should always work");
        }

        // m[m] is now ref[k]_matm_inv
        HMatrix mref_matm_inv = new HMatrix();
        mref_matm_inv.setElement(0, 0, minv[0][0]);
        mref_matm_inv.setElement(1, 0, minv[1][0]);
        mref_matm_inv.setElement(2, 0, minv[2][0]);
        mref_matm_inv.setElement(0, 1, minv[0][1]);
        mref_matm_inv.setElement(1, 1, minv[1][1]);
        mref_matm_inv.setElement(2, 1, minv[2][1]);
        mref_matm_inv.setElement(0, 2, minv[0][2]);
        mref_matm_inv.setElement(1, 2, minv[1][2]);
        mref_matm_inv.setElement(2, 2, minv[2][2]);

        // Return the final matrix
        HMatrix matRetVal = matg.mult(mref_matm_inv);

        // Check if the matrix is orthonormal.
        HMatrix matRetValT = matRetVal.transpose(null);
        HMatrix matRetValI = matRetVal.mult(matRetValT);

        // If we are not orthonormal return null.
        if (!matRetValI.isIdentity(EPSILON))
        {
            return null;
        }

        // The matrix that is built is only valid for the basis vectors.
        // Let's test whether the whole set of constraints indeed describe a
        // rigid body. Do so by transforming all the target directions.
        for (int k = 0; k < mact; k++)
        {
            ocn = (OrientationPair) oconstrs.elementAt(k);
            PAN_CtlPoint tt = matRetVal.transform(ocn.target, null);
            if (!ocn.direction.equals(tt))
            {
                return null;
            }
        }

        // Return the final matrix
        return matRetVal;
    }

    /**
     * Solves algebraicly for the translation of the system. The reason that
     * this is so easy is that the translational aspect has already been
     * considered for in the constraints, therefore it is just a matter of
     * solving a simple set of algebraic equations.
     * 
     * @param eqns
     *            the set of equations.
     * 
     * @return the best translation.
     */
    private PAN_CtlPoint solveTranslation(Vector eqns)
    {
        int i;
        int j;

        // Get the number of equations
        int eqnCount = eqns.size();

        // If there are no equations return free motiion
        if (eqnCount == 0)
        {
            // With no equations the translation is left free, so zero is used.
            return new PAN_CtlPoint(0.0, 0.0, 0.0);
        }

        // Initialize a matrix to most accomodate the equations.
        // Use double storage, and a vector of answers
        double[][] amat = new double[eqnCount][3];
        double[] xvec = new double[3];
        double[] bvec = new double[eqnCount];

        // Copy the coefficients and the constant terms of the equations
        for (i = 0; i < eqnCount; i++)
        {
            // Each equation is stored as {a,b,c,d}, meaning a*x + b*y + c*z + d = 0. It is
            // rearranged here to A*x = -d.
            bvec[i] = -((double[]) eqns.elementAt(i))[3];
            for (j = 0; j < 3; j++)
            {
                amat[i][j] = ((double[]) eqns.elementAt(i))[j];
            }
        }

        // Solve the system. If the system is not solvable return null.
        boolean ros = GeometryMath.solveLinearSystem(amat, bvec, xvec);
        if (ros)
        {
            return new PAN_CtlPoint(xvec[0], xvec[1], xvec[2]);
        }

        return null;
    }

    /**
     * A class that just manages a couple of pairs of points
     */
    class OrientationPair
    {
        /**
         * The direction.
         */
        public PAN_CtlPoint direction;

        /**
         * The target.
         */
        public PAN_CtlPoint target;

        /**
         * Whether the point is flipped.
         */
        public boolean flipped;

        /**
         * Constructor.
         * 
         * @param dir
         *            the direction.
         * @param tgt
         *            the target.
         * @param flip
         *            whether the point is flipped.
         */
        public OrientationPair(PAN_CtlPoint dir, PAN_CtlPoint tgt, boolean flip)
        {
            direction = dir;
            target = tgt;
            flipped = flip;
        }
    }
}
