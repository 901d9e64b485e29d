package com.melsanor.jvue2d.drc;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.GeometryMath;

import java.util.Vector;

/**
 * Performs pairwise distance checks between two entity lists. Every pair
 * whose extents lie within the listener's threshold is collected as a
 * candidate. Afterwards the nearest candidate is reported first, followed by
 * the other candidates, in insertion order, that are still within the
 * threshold.
 */
public class DrcPairFinder {

    /** Data source used for type-specific distance calculation. */
    private DrcDataSource source;

    /** Opaque context object. */
    private Object context;

    /** First list of entities. */
    private Vue2DEntity[] firstEntities = null;

    /** Second list of entities. */
    private Vue2DEntity[] secondEntities = null;

    /** Check listener. */
    private DrcListener listener;

    /** Candidates found during the search. */
    private Vector candidates = new Vector();

    /**
     * Attribute name. The entity pair which has the same value of the attribute(String type) will
     * not be checked.
     */
    private String attributeName = null;

    /**
     * The index of the PairCandidate with the smallest distance. If no candidate is found,
     * <code> bestIndex </code> is -1.
     */
    private int bestIndex = -1;

    /**
     * Constructor.
     * @param source data source
     * @param context opaque context object.
     */
    public DrcPairFinder(DrcDataSource source, Object context) {
        this.source = source;
        this.context = context;
    }

    /**
     * Reports the pairs of entities from the two lists whose extents lie
     * within the listener's threshold.
     *
     * @param entities1 the first list of entities.
     * @param entities2 the second list of entities.
     * @param listener receives the threshold and the reported pairs.
     *
     */
    public void check(Vector entities1, Vector entities2, DrcListener listener) {
        // The arrays are copies, so later changes to the vectors do not affect this run; candidate
        // indexes refer to these arrays.
        firstEntities = new Vue2DEntity[entities1.size()];
        entities1.copyInto(firstEntities);

        secondEntities = new Vue2DEntity[entities2.size()];
        entities2.copyInto(secondEntities);

        this.listener = listener;

        // first pass: search and add to candidates the entity pairs whose distance are smaller than threshold.
        candidates.removeAllElements();
        // Reset per call so a previous run's best index cannot point into the new candidate list.
        bestIndex = -1;
        // The search must finish before reporting, because the threshold can shrink during the
        // search and reporting rechecks each candidate against the final threshold.
        searchPairs();

        // Second pass: check candidates, report the candidate with nearest distance first
        reportNearest();
    }

    /**
     * Sets the attribute name/ If attribute name is not null, the
     * entity pair which has the same attribute value will not be checked.
     * @param attributeName    attribute name
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Returns true if the attribute values of both entities are different.
     */
    private boolean attributesDiffer(Vue2DEntity entity1, Vue2DEntity entity2) {
        // With no attribute name every pair differs, so no pair is filtered out.
        if (attributeName == null) {
            return true;
        }

        Object attributeValue1 = entity1.getAttribute(attributeName);
        Object attributeValue2 = entity2.getAttribute(attributeName);

        // Missing or non-String values never count as equal, so such pairs are always checked.
        if (attributeValue1 == null || attributeValue2 == null || !(attributeValue1 instanceof String) || !(attributeValue2 instanceof String)) {
            return true;
        }

        return !((String) attributeValue1).equals((String) attributeValue2);
    }

    /**
     * Returns true if two strings are different.
     */
    private boolean stringsDiffer(String str1, String str2) {
        if (str1 == null || str2 == null) {
            return true;
        }

        return !str1.equals(str2);
    }

    /**
     * Returns true if two arrays of entities are identical.
     */
    private boolean sameEntities(Vue2DEntity[] array1, Vue2DEntity[] array2) {
        // Reference equality first: when both arguments are the same array, each unordered pair is
        // visited once.
        if (array1 == array2) {
            return true;
        }

        if (array1.length != array2.length) {
            return false;
        }

        // Element-wise identity: two separate arrays that hold the same entities in the same order
        // are also treated as one list.
        boolean same = true;

        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                same = false;
                break;
            }
        }

        return same;
    }

    /**
     * Calculates the sorted extents of the entities.
     */
    private PAN_CtlRange[] computeRanges(Vue2DEntity[] entities) {
        PAN_CtlRange[] ranges = new PAN_CtlRange[entities.length];

        for (int i = 0; i < entities.length; i++) {
            PAN_CtlRange range = entities[i].getExtents();
            // Sorting normalizes the extent corners before distances are computed; the range
            // object returned by the entity is modified in place.
            if (range != null) {
                range.sortpoints();
            }
            ranges[i] = range;
        }

        return ranges;
    }

    /**
     * Searches pairs and add to candidates.
     */
    private void searchPairs() {
        Vue2DEntity[] entities1 = firstEntities;
        Vue2DEntity[] entities2 = secondEntities;
        // When both lists hold the same entities, the inner loop starts past i, so self-pairs and
        // mirrored duplicates are skipped.
        boolean sameArrays = sameEntities(entities1, entities2);
        int count1 = entities1.length;
        int count2 = entities2.length;
        int checked = 0;
        double minDistance = Double.MAX_VALUE;

        PAN_CtlRange[] ranges1 = computeRanges(entities1);
        PAN_CtlRange[] ranges2 = null;

        if (sameArrays) {
            ranges2 = ranges1;
        } else {
            ranges2 = computeRanges(entities2);
        }

        // The limit is read from the listener and may change after each new nearest pair, see
        // updateLimit below.
        double limit = listener.getThreshold();

        // Extract all attribute values
        String[] attributeValues2 = null;

        // Second-list attribute values are read once here instead of once per pair in the inner
        // loop.
        if (attributeName != null) {
            attributeValues2 = new String[count2];

            for (int i = 0; i < count2; i++) {
                Vue2DEntity entity = entities2[i];
                Object attributeValue = entity.getAttribute(attributeName);

                if ((attributeValue != null) && (attributeValue instanceof String)) {
                    attributeValues2[i] = (String) attributeValue;
                } else {
                    attributeValues2[i] = null;
                }
            }
        }

        // search all pairs
        int pCount = 0;

        for (int i = 0; i < count1; i++) {
            // Every 10 entities, ask the listener whether to continue
            if (pCount == 10) {
                if (!listener.shouldContinue()) {
                    return;
                }

                pCount = 0;
            }

            pCount++;

            // Match pair
            Vue2DEntity entity1 = entities1[i];
            PAN_CtlRange range1 = ranges1[i];

            // Entities without extents are skipped.
            if (range1 == null) {
                continue;
            }

            String attributeValue1 = null;

            if (attributeName != null) {
                Object attributeValue = entity1.getAttribute(attributeName);

                if ((attributeValue != null) && (attributeValue instanceof String)) {
                    attributeValue1 = (String) attributeValue;
                }
            }

            int startIndex = 0;

            if (sameArrays) {
                // For example, with 4 entities in one list, i = 1 pairs only with j = 2 and 3.
                startIndex = i + 1;
            }

            int nCount = 0;

            for (int j = startIndex; j < count2; j++) {
                // Every 10 entities, ask the listener whether to continue
                if (nCount == 10) {
                    if (!listener.shouldContinue()) {
                        // Only the inner loop stops here; the outer loop carries on with the next
                        // entity.
                        break;
                    }

                    nCount = 0;
                }

                nCount++;

                PAN_CtlRange range2 = ranges2[j];

                if (range2 == null) {
                    continue;
                }

                Vue2DEntity entity2 = entities2[j];

                // If the attribute values are same, do not report pair.
                if ((attributeName != null) && (attributeValue1 != null) && (attributeValues2[j] != null)
                    && attributeValue1.equals(attributeValues2[j])) {
                    continue;
                }

                // Calculate the squared distance and compare with limit
                double distance = GeometryMath.distanceSquared(range1, range2);

                // Squared values are compared to avoid a square root per pair; a limit of 2
                // accepts squared distances up to 4.
                if (distance > (limit * limit)) { // not within the distance limit
                    continue;
                }

                PairCandidate candidate = new PairCandidate();
                candidate.firstIndex = i;
                candidate.secondIndex = j;
                // The stored distance is the real distance, to compare against the threshold in
                // reportNearest.
                candidate.distance = Math.sqrt(distance);
                candidates.addElement(candidate);

                // Modify the limit according to the nearest distance
                double minimumDistance = GeometryMath.combinedExtentSquared(range1, range2);

                // Squared min distance is compared with the square of the current best; the first
                // candidate always becomes the best.
                if (bestIndex == -1 || (minimumDistance < (minDistance * minDistance))) {
                    minDistance = Math.sqrt(minimumDistance);
                    listener.updateLimit(minDistance);
                    // The threshold is re-read because updateLimit may change it, which affects
                    // later pairs.
                    limit = listener.getThreshold();
                    // The new candidate was just appended, so its index is the last one.
                    bestIndex = candidates.size() - 1;
                }
            }
        }
    }

    /**
     * Reports the candidate with the nearest distance first, and then the other qualifying pairs in insertion order.
     */
    private void reportNearest() {
        // No candidate means nothing is reported and the listener is never asked to continue.
        if (bestIndex == -1) {
            // no pair found
            return;
        }

        // report the candidate with the nearest distance
        PairCandidate bestCand = (PairCandidate) candidates.elementAt(bestIndex);
        // The nearest pair is reported before any shouldContinue check, so it is reported even if
        // checking is later stopped.
        reportPair(listener, firstEntities[bestCand.firstIndex], secondEntities[bestCand.secondIndex]);

        // report the other candidates that are still within the threshold
        int pCount = 0;
        int count = candidates.size();

        for (int i = 0; i < count; i++) {
            if (i != bestIndex) {
                // Every 10 candidates, ask the listener whether to continue
                if (pCount == 10) {
                    if (!listener.shouldContinue()) {
                        return;
                    }

                    pCount = 0;
                }

                pCount++;

                PairCandidate candidate = (PairCandidate) candidates.elementAt(i);

                // The threshold is read again for each candidate because it may have shrunk after
                // the candidate was added.
                if (candidate.distance <= listener.getThreshold()) {
                    reportPair(listener, firstEntities[candidate.firstIndex], secondEntities[candidate.secondIndex]);
                }
            }
        }
    }

    /**
     * Reports a pair of entities if a minimum distance can be computed for it.
     */
    private void reportPair(DrcListener listener, Vue2DEntity entity1, Vue2DEntity entity2) {
        Vec2DMinimumDistance minimumDistance = findDistance(listener, entity1, entity2);

        // A pair is dropped silently when the data source returns no distance.
        if (minimumDistance != null) {
            listener.reportPair(entity1, entity2, minimumDistance);
        }
    }

    /**
     * Computes the minimum distance between two entities.
     */
    private Vec2DMinimumDistance findDistance(DrcListener listener, Vue2DEntity entity1, Vue2DEntity entity2) {
        return source.computeDistance(listener, context, entity1, entity2);
    }

    /**
     * Data structure to represent a pair.
     */
    private class PairCandidate {

        /** The index into firstEntities list of the first entity. */
        int firstIndex;

        /** The index into secondEntities list of the second entity. */
        int secondIndex;

        /** The distance between the extents of the pair of entities. */
        double distance;
    }

}
