package com.melsanor.vueframe.hotspot;

import com.melsanor.util.Messages;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Box hot spot, defined by two corner points and stored as a polygon.
 */
class BoxHotSpot extends PolygonHotSpotDefinition {

    /** DEFINITION_BOX key. */
    static final String BOX_KEY = "DEFINITION_BOX";

    /** Number of points in the definition. */
    private static final int MIN_POINTS = 2;

    /**
     * Creates a new BoxHotSpot.
     */
    public BoxHotSpot(HotSpotManager manager, String name, Hashtable attributes) {
        super(manager, name, attributes);
        // Runs after super so that getDefinition can read the attributes; the polygon attribute it
        // writes is how the box becomes a polygon.
        parseBoxDefinition(attributes);
    }

    /**
     * Returns <code>DEFINITION_TYPE_BOX</code>.
     */
    @Override
    String getType() {
        return "DEFINITION_TYPE_BOX";
    }

    /**
     * Sets the POLYGON attribute in the given attributes.
     */
    private void parseBoxDefinition(Hashtable attributes) {
        try {
            // The box stays hidden unless parsing succeeds completely.
            setVisible(false);
            String definition = getDefinition(BOX_KEY);
            if (definition == null) {
                Messages.error("Invalid hotspot data: " + BOX_KEY + " not found.");
                return;
            }
            StringTokenizer tokenizer = new StringTokenizer(definition.trim(), "#");
            // There must be four VALUES (not 4 points) in BOX_KEY.
            if (tokenizer.countTokens() != (MIN_POINTS * 2)) {
                Messages.error("Invalid box hotspot data: Need two valid points in box definition.");
                return;
            }

            // Index one is the first x value.
            double x = Double.valueOf(tokenizer.nextToken().trim()).doubleValue();
            // Index two is the first y value.
            double y = Double.valueOf(tokenizer.nextToken().trim()).doubleValue();
            // Index three is the second x value.
            double w = Double.valueOf(tokenizer.nextToken().trim()).doubleValue();
            // Index four is the second y value.
            double h = Double.valueOf(tokenizer.nextToken().trim()).doubleValue();
            // Build a box out of a polygon.
            attributes.put("DEFINITION_POLYGON", "#("
                    + x + "," + y + ") #("
                    + w + "," + y + ") #("
                    + w + "," + h + ") #("
                    + x + "," + h + ")");
            setVisible(true);
        } catch (NumberFormatException ex) {
            Messages.error("Invalid box hotspot data: Wrong number format.");
            return;
        }
    }
}
