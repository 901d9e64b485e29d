package com.melsanor.jvue3d;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.mesh.MeshGeometry;
import com.melsanor.geom3d.mesh.SortableEntry;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.dialogs.MinDistanceCalculator;

/**
 * The minimum distance between two picked mesh bodies, as the measure dialog computes it on the
 * client: the meshes' spatial grids give the candidate cell pairs, the closest triangles of those
 * give the distance.
 */
class MinDistanceTest {

	private ServerModel model;

	@AfterEach
	void close() {
		model.close();
	}

	/** Picks the body shown at the world point (x, y), as the dialog's entity fields are filled. */
	private VueEntity pick(double x, double y) {
		PAN_CtlPoint pixel = model.page.worldToClient(new PAN_CtlPoint(x, y, 0), null);
		RayTraceOptionsImpl options = new RayTraceOptionsImpl(new PAN_CtlPoint(pixel.x, pixel.y), 3, new int[] { 4 });
		model.page.getRayTrace().rayTrace(options);
		// Throws when the ray hits nothing, so each point must lie on a body.
		return options.getHitEntities()[0];
	}

	@Test
	void closestPointsOfTwoMeshesAreFoundThroughTheirGrids() throws Exception {
		// A: the box [0,10] x [0,20] x [0,30]; B: the same box moved by (15,5,0), 5 to the right of A
		model = ServerModel.load(Stream.tree(2).part(1, "A", 0, 0, 0).body(2, 100).part(3, "B", 15, 5, 0).body(4, 101)
				.end().deflated());
		Stream box = new Stream().box(0, 0, 0, 10, 20, 30);
		model.meshes(new Stream().mesh(100, box).mesh(101, box).i(-1).deflated(), 100, 101);
		model.topView(0, 0, 40, 30);
		// (5, 10) lies inside A's [0,10] x [0,20], and (20, 15) inside B's [15,25] x [5,25].
		VueEntity a = pick(5, 10), b = pick(20, 15);

		MeshGeometry meshA = (MeshGeometry) a.getGeometry(), meshB = (MeshGeometry) b.getGeometry();
		HMatrix toWorld = a.getEntityTransform().getCompleteTransform(null);
		// Takes B into A's frame, so the whole distance is computed in A's coordinates.
		HMatrix bToA = toWorld.invert(null).mult(b.getEntityTransform().getCompleteTransform(null), null);
		// A TreeSet keeps the candidate cell pairs in their sort order.
		Collection candidates = new TreeSet();
		// Double.MAX_VALUE puts no upper limit on the search.
		double bound = meshA.computeDistance(meshB, bToA, Double.MAX_VALUE, MinDistanceCalculator.DISTANCE_TOLERANCE,
				candidates);
		// The distances are squared: a gap of 5 gives 25.
		assertTrue(bound >= 25, "bound " + bound);
		assertFalse(candidates.isEmpty());

		MinDistanceCalculator calculator = new MinDistanceCalculator(null);
		PAN_CtlPoint[] triangleA = new PAN_CtlPoint[3], triangleB = new PAN_CtlPoint[3];
		PAN_CtlPoint onA = new PAN_CtlPoint(), onB = new PAN_CtlPoint();
		// Starts at the grid bound, so a triangle pair only counts when it is closer; the current
		// best is passed on as the limit.
		double best = bound;
		for (Object candidate : candidates) {
			SortableEntry cells = (SortableEntry) candidate;
			assertTrue(cells.getPrimaryWeight() <= 25); // a lower bound of its cells' distance
			for (int i : meshA.getPolygons(cells.getPrimaryIndex()))
				for (int j : meshB.getPolygons(cells.getSecondaryIndex())) {
					meshA.transformPoints(i, triangleA, null);
					meshB.transformPoints(j, triangleB, null);
					for (PAN_CtlPoint p : triangleB)
						bToA.transform(p, p);
					best = Math.min(best, calculator.sqrTriTriDistance(triangleA, triangleB, onA, onB, best));
				}
		}
		assertEquals(25, best, 1e-9);
		// onA and onB are in A's frame, and toWorld brings them to world coordinates.
		assertEquals(10, toWorld.transform(onA, null).x, 1e-9); // A's right face
		assertEquals(15, toWorld.transform(onB, null).x, 1e-9); // B's left face
		// A spans y 0 to 20 and B spans y 5 to 25, so the closest points share a y between 5 and
		// 20.
		assertTrue(onA.y >= 5 && onA.y <= 20 && onA.y == onB.y, onA + " " + onB); // where the faces overlap
	}
}
