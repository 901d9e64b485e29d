package com.melsanor.jvue3d.util;

import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Vector;

/**
 * Builds the node modifiers that describe the changes made on the client to the entities of a
 * model, the reverse of {@link VueModel#setModifiers}.
 */
public final class ModifierUtil {

	/**
	 * Only static methods; never instantiated.
	 */
	private ModifierUtil() {
	}

	/**
	 * Collects one modifier per entity that has user attributes or a user transform. Faces,
	 * edges and vertices have none.
	 *
	 * @param model the model
	 * @param getInvisible true to include the hidden entities
	 * @param getAuxOrPmi true to include PMI and wire entities
	 * @return the modifiers, or null if there are none
	 */
	public static NodeModifier[] getModifiers(VueModel model, boolean getInvisible,
		boolean getAuxOrPmi) {
		Vector modifiers = new Vector();
		VueEntity[] entities = model.getDescendants(null);
		// A null descendant array yields no modifiers.
		for (int i = 0; entities != null && i < entities.length; i++) {
			VueEntity entity = entities[i];
			int type = entity.getType();
			if (type == VueEntity.TYPE_FACE || type == VueEntity.TYPE_EDGE
				|| type == VueEntity.TYPE_VERTEX) {
				continue;
			}
			if (!getAuxOrPmi && (type == VueEntity.TYPE_PMI || type == VueEntity.TYPE_WIRE)) {
				continue;
			}
			if (!getInvisible && !Vue3DUtil.isVisible(entity)) {
				continue;
			}
			NodeModifier modifier = getModifier(entity);
			if (modifier != null) {
				modifiers.addElement(modifier);
			}
		}
		// Null rather than an empty array when no entity is modified.
		if (modifiers.isEmpty()) {
			return null;
		}
		NodeModifier[] result = new NodeModifier[modifiers.size()];
		modifiers.copyInto(result);
		return result;
	}

	/**
	 * @return the modifier of the entity, or null if nothing is modified
	 */
	private static NodeModifier getModifier(VueEntity entity) {
		VueEntityAttributes attributes = entity.getEntityAttributes();
		// A modifier is built for every entity and dropped at the end if no attribute marked it.
		NodeModifier modifier = new NodeModifier(entity.getID());

		// Only user attributes count, and only with the expected type; a value of any other type
		// is skipped without notice.
		Object visibility = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
		if (visibility instanceof Boolean) {
			modifier.setVisibility(((Boolean) visibility).booleanValue());
			// Each attribute passes its own bit to addType: 1, 2, 4, 8, 0x10, 0x20 and 0x80. 0x40
			// is not used here.
			modifier.addType(1);
		}
		Object color = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_COLOR);
		if (color instanceof Color) {
			modifier.setColor(Util.jToWinRGB((Color) color));
			modifier.addType(2);
		}
		Object translucency = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
		if (translucency instanceof Number) {
			modifier.setTranslucency(((Number) translucency).doubleValue());
			modifier.addType(4);
		}
		Object renderMode = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
		if (renderMode instanceof Number) {
			modifier.setRenderMode(((Number) renderMode).intValue());
			modifier.addType(8);
		}
		Object geometryId = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_GEOMETRY_ID);
		if (geometryId instanceof Number) {
			modifier.setGeometryID(((Number) geometryId).intValue());
			modifier.addType(0x10);
		}
		Object section = attributes.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
		if (section instanceof SectioningOptions) {
			SectioningOptions options = (SectioningOptions) section;
			modifier.setSectionPoint(options.getPlaneOrigin(null));
			modifier.setSectionNormal(options.getPlaneNormal(null));
			modifier.setOptionShowFront(options.getOptionShowFront());
			modifier.setOptionShowBack(options.getOptionShowBack());
			modifier.setOptionShowEdges(options.getOptionShowEdges());
			modifier.setOptionCreateSection(options.getOptionCreateSection());
			modifier.setSectionShaded(options.getOptionShowShadedSection());
			// A disabled section is still written, together with its enabled state.
			modifier.enable(options.isEnabled());
			modifier.addType(0x20);
		}
		HMatrix transform = entity.getEntityTransform().getUserTransform(null);
		// An identity user transform means the entity was not moved, so it adds no bit.
		if (!transform.isIdentity()) {
			modifier.setTransform(transform);
			modifier.addType(0x80);
		}
		return (modifier.getType() != 0) ? modifier : null;
	}
}
