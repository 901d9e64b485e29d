/*
 * A multi-menu viewer action that lists the hyperlinks on the first selected entity and, when the
 * user picks one, broadcasts a follow event carrying that target. getHyperlinks feeds both the
 * menu choice and the enabled state, returning the attribute map only when the entity's definition
 * declares the hyperlink attribute. On file event 18 on a 3D page, a background job loads
 * attributes for every type-5 descendant that declares hyperlinks. Model events 9 and 28
 * re-evaluate whether the action is enabled.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_LINK;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.smaction.dialogs.HyperlinkListDialog;
import com.melsanor.smaction.search.PmiSearchHelper;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Map;

/**
 * The action's state depends on two factors: an ItemView AND the selected
 * entity having a hyperlinks attribute.
 */
public class SMActionHyperlink extends VueActionMultiMenu
{
	/**
	 * Keys into the hyperlink attribute map; the targets and descriptions arrays are matched by
	 * index.
	 */
	private static final String TARGETS_KEY = "TARGETS";
	private static final String DESCRIPTIONS_KEY = "DESCRIPTIONS";

	public SMActionHyperlink()
	{
		super("SMVIEW_HYPERLINK");
		setItemView((byte) 0, 1);
		setModelListener(true);
       setCollaborationEventListener(true);
   }
   @Override
   public void choiceAction(int choice) 
   {
		Map hyperlinks = getHyperlinks(getSelectedEntity());
		String[] links = (String[]) hyperlinks.get(TARGETS_KEY);
		if (links == null || links.length == 0)
			return;

		HyperlinkListDialog dialog = new HyperlinkListDialog(getFrame());

		// Show the short name instead of the link target when there is no description
		String[] descs = (String[]) hyperlinks.get(DESCRIPTIONS_KEY);
		// Substitutes are written to a copy so the array held in the entity's attribute map is
		// left unchanged.
		String[] descrsClone = new String[descs.length];
		System.arraycopy(descs, 0, descrsClone, 0, descs.length);
		
		for (int i=0; i < descrsClone.length; i++)
		{
			if (descrsClone[i] == null || descrsClone[i].trim().length() == 0)
			{
				String shortName = links[i];
				// For example, a target "DOC=manual.pdf" with a blank description is listed as
				// "manual.pdf"; other targets are listed unchanged.
				if (shortName.startsWith("DOC="))
					shortName = shortName.substring(4);
				descrsClone[i] = shortName;
			}
		}
		
		dialog.setLinks(descrsClone);
		// Read-only is set before show(), which blocks until the modal dialog closes.
		dialog.setReadOnly(isInClbModeAndViewLocked());
		dialog.show();
		if (dialog.getResult())
		{
			int index = dialog.getSelectedIndex();
			// Guards against a negative or out-of-range selection before the targets array is
			// indexed.
			if (index < links.length && index >= 0)
			{
				followLink(links[index]);
			}
		}
   }
   
   private void followLink(String link)
	{
		PAN_LINK _link = new PAN_LINK();
		_link.setTarget(link);
		// The target is wrapped in a PAN_LINK and handed to the performer's listeners, which
		// decide how the link is opened.
		VueEvent followEvent = new VueEvent(2, 3050, getPerformer(), _link);
		getPerformer().getVueEventBroadcaster().notifyListeners(followEvent);
	}
   
	@Override
	public void onFileEvent(VueEvent event)
   {
		switch (event.getEvent())
		{
			case 18 :
				if (getPerformer().is3dPage())
					loadHyperlinkAttributes();
				break;
			default :
				break;
		}
   }
	@Override
	public void onModelEvent(VueModelEvent event)
	{
		switch (event.getType())
		{
			case 9 :
			case 28 :
				setEnabledByCurrentState();
				break;
			default :
				break;
		}
	}
   @Override
   protected void enableAll()
   {
		boolean enabled = false;
		// Enabling requires a 3D page and a non-null hyperlink map on the first selected entity,
		// then passes the collaboration check below.
		if (getPerformer().is3dPage()
			&& getHyperlinks(getSelectedEntity()) != null)
		{
			// For the Collaboration Bean
			CollaborationBean clb = getPerformer().getCollaborationBean();
			// if no CLB, then enabled = true
			// if CLB is not in session then enabled = true
			// if CLB is in session, then enabled is true if CLB is controller
			if(clb == null || !clb.isInSession()|| clb.isController()){
				enabled = true;
			}
		}
		setEnabled(enabled);
   }
	private Map getHyperlinks(VueEntity entity)
	{
		if (entity == null)
			return null;
		Object sgt = VueEntityAttributes.ATTRIB_HYPERLINK;
		// The definition is looked up by a label built from type and subtype; a missing definition
		// or an undeclared attribute yields null, which disables the action.
		String entityLabel = PmiSearchHelper.getEntityLabel(entity.getType(), entity.getSubType());
		VueEntityDefinition def = getVueController().getEntityDefinition(entityLabel);
		if (def != null && def.isAttributeDefined((String) sgt))
		{
			return (Map) entity.getEntityAttributes().getEffectiveAttribute(sgt);
		}
		else
		{
				return null;
		}
	}
	private Vue3DController getVueController()
	{
		return getPerformer().getController().get3DController();
	}
	private VueEntity getSelectedEntity()
	{
		VueEntity [] selection = getVueController().getSelector().get();
		// Only the first entity of a multiple selection is considered; an empty or null selection
		// gives null.
		return (selection != null && selection.length > 0) ? selection[0] : null;
	}
	private void loadHyperlinkAttributes()
	{
		EntityFilter filter = new EntityFilter()
		{
			@Override
			public boolean ok(VueEntity ent)
			{
				// Restricts loading to type-5 entities whose definition declares the hyperlink
				// attribute, using the same test as getHyperlinks.
				if (ent.getType() != 5)
					return false;
				Object sgt = VueEntityAttributes.ATTRIB_HYPERLINK;
				String entityLabel = PmiSearchHelper.getEntityLabel(ent.getType(), ent.getSubType());
				VueEntityDefinition def = getVueController().getEntityDefinition(entityLabel);
				if (def != null && def.isAttributeDefined((String) sgt))
				{
					return true;
				}
				return false;
			}
		};
		final VueEntity [] entitiesToLoad = getVueController().getVueEntity().getDescendants(filter);
		if (entitiesToLoad != null)
		{
			// The filter runs now, but the attributes are fetched later in a job, so they may not
			// exist yet when the menu is first enabled.
			getPerformer().getRootJobGroup().add(new Job("Get PMI Hyperlinks")
			{
				@Override
				public void doWork()
				{
					getPerformer().getController().get3DController().ensureEntityAttributes(entitiesToLoad);
				}
			});
		}
	}
}
