package com.melsanor.vuebean;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares two sets of entities of the 3D model of a VueBean, the model of the document and the
 * model imported into it. The server computes the comparison; each entity of a pair gets its
 * {@link CompareState} as attribute {@link VueEntityAttributes#ATTRIB_COMPARE_STATE}.
 */
public class CompareManager
{
    private final VueBean bean;
    /**
     * Maps ID to entity for the given entities and all their descendants; only these can receive a
     * state.
     */
    private final Map entities = new HashMap();
    /**
     * Every entity given a state, so that clearStates resets exactly those. An entity named by
     * several states appears more than once, which only resets it twice.
     */
    private final ArrayList marked = new ArrayList();
    private int[] firstSet = null;
    private int[] secondSet = null;

    public CompareManager(VueBean bean)
    {
        this.bean = bean;
    }

    public void init(VueEntity first, VueEntity second)
    {
        init(new VueEntity[] { first }, new VueEntity[] { second });
    }

    /**
     * Takes the sets to compare and forgets the states of an earlier comparison.
     */
    public void init(VueEntity[] first, VueEntity[] second)
    {
        // The old states are removed before the ID map is rebuilt.
        clearStates();
        entities.clear();
        firstSet = collect(first);
        secondSet = collect(second);
    }

    public void compare(VueEntity first, VueEntity second, boolean mark)
    {
        compare(new VueEntity[] { first }, new VueEntity[] { second }, mark);
    }

    /**
     * Has the server compare the sets given to {@link #init}; with mark, the states found are put
     * on the entities.
     */
    public void compare(VueEntity[] first, VueEntity[] second, boolean mark)
    {
        PAN_CtlCompareFile request = new PAN_CtlCompareFile();
        request.setFirstSet(firstSet);
        request.setSecondSet(secondSet);
        CompareState[] states = null;
        try {
            PAN_CtlCompareFile result = bean.getDocument3().getDocumentControl().compare3DModel(bean.getPage(), request, null);
            states = result.getComparisonResults();
        } catch (VueRemoteException e) {
            Messages.error("Failed to compare 3D models", e);
        }
        if (!mark || states == null)
            return;
        for (int i = 0; i < states.length; i++) {
            // A state goes on both entities of its pair; markEntity skips IDs that init did not
            // register.
            markEntity(states[i].getFirstEntityID(), states[i]);
            markEntity(states[i].getSecondEntityID(), states[i]);
        }
    }

    /**
     * Removes the states put on the entities and ends the comparison on the server.
     */
    public void destroy()
    {
        clearStates();
        entities.clear();
        try {
            bean.getDocument3().getDocumentControl().endCompare(bean.getPage());
        } catch (Exception e) {
            Messages.debugMsg("Failed to end the 3D comparison", e);
        }
    }

    private void markEntity(int id, CompareState state)
    {
        VueEntity entity = (VueEntity) entities.get(new Integer(id));
        if (entity == null)
            return;
        entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE, state);
        marked.add(entity);
    }

    private void clearStates()
    {
        for (int i = 0; i < marked.size(); i++)
            ((VueEntity) marked.get(i)).getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE, null);
        marked.clear();
    }

    /**
     * Registers the entities and their descendants by ID and returns the IDs of the given ones.
     */
    private int[] collect(VueEntity[] set)
    {
        // A null set gives a null ID array in the request.
        if (set == null)
            return null;
        int[] ids = new int[set.length];
        for (int i = 0; i < set.length; i++) {
            ids[i] = set[i].getID();
            register(set[i]);
        }
        return ids;
    }

    private void register(VueEntity entity)
    {
        entities.put(new Integer(entity.getID()), entity);
        VueEntity[] children = entity.getChildren();
        // Recurses through all descendants; a null child array ends the branch.
        for (int i = 0; children != null && i < children.length; i++)
            register(children[i]);
    }
}
