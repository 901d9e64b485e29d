/*
 * Builds a MarkupPolicy from an XML policy file. Each Action element becomes an action, and its
 * optional ExConditions block becomes a tree of conditions: And, Not and Or operators hold child
 * conditions, and markup file conditions are the leaves. While the tree is built, the markup names
 * used by the leaves are collected. Together with Original, these names choose which children of
 * the caller's markup group properties are kept. Any of the six standard actions that the file
 * leaves out is added with a default value. A parse failure gives null, and an invalid path throws
 * an IOException.
 */
package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.io.FileUtil;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MarkupPolicyGenerator {

    /**
     * Element and attribute names used in the policy XML. getConditionType compares tags ignoring
     * case, but getElementsByTagName matches tag names exactly.
     */
    private final static String ACTION_TAG = "Action";
    private final static String GUI_FILTER_PARAMS_TAG = "GUIFilterParams";
    private final static String EX_CONDITIONS_TAG = "ExConditions";
    private final static String AND_OPERATOR_TAG = "AndOperator";
    private final static String NOT_OPERATOR_TAG = "NotOperator";
    private final static String OR_OPERATOR_TAG = "OrOperator";
    private final static String ANY_MARKUP_FILE_CONDITION_TAG = "AnyMarkupFileCondition";
    private final static String MARKUP_FILE_CONDITION_TAG = "MarkupFileCondition";
    private final static String NAME_ATTR = "name";
    private final static String DEFAULT_ATTR = "default";
    private final static String ID_ATTR = "ID";
    private final static String VALUE_ATTR = "value";
    private final static String FILTER_ATTR_FROM_GUI_TAG = "FilterAttrFromGUI";

    private final static JVueLogger LOGGER = JVueLogger.getJVueLogger("com.melsanor.jvueserver.mobilepack");

    /**
     * This path is checked with FileUtil.isValidFilePath each time the file is opened, not in the
     * constructor.
     */
    private String policyPath;

    public MarkupPolicyGenerator(String policyPath) {
        this.policyPath = policyPath;
    }

    static JVueLogger getLogger() {
        return LOGGER;
    }

    /**
     * An invalid path is reported as an IOException, which getMarkupPolicy passes on to its caller
     * instead of returning null.
     */
    private InputStream getPolicyInputStream() throws IOException {
        if (!FileUtil.isValidFilePath(policyPath)) {
            throw new IOException("Invalid access to markup policy file:" + policyPath);
        }
        return(new FileInputStream(policyPath));
    }

    private DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the policy document
            try {
                // Both features are set in one try block, so if the first call throws, the second
                // is skipped. A parser that rejects them is still used.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ex) {
                // parser does not support these features
            }
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            // The failure is logged and null is returned, and getPolicyDocument and
            // getMarkupPolicy then return null as well.
            getLogger().error("Can't create new DocumentBuilder instance");
        }
        return builder;
    }

    private Document getPolicyDocument() throws IOException {
        DocumentBuilder builder = getDocumentBuilder();
        if (builder == null) {
            return null;
        }
        Document policyDoc = null;
        try {
            // A SAX parse error is logged and gives null. A read error from the stream propagates
            // as an IOException.
            policyDoc = builder.parse(getPolicyInputStream());
        } catch (SAXException ex) {
            getLogger().error("Can't parse the xml policy file");
        }
        return policyDoc;
    }

    /**
     * attrValues maps runtime variable names to their values. If markupGroupProps is null, the
     * policy gets a MarkupFileProperties property whose children array is null.
     */
    public MarkupPolicy getMarkupPolicy(HashMap attrValues, Property[] markupGroupProps) throws IOException {
        Document policyDoc = getPolicyDocument();
        if (policyDoc == null) {
            return null;
        }
        // Action elements are found at any depth and are taken in document order.
        NodeList actions = policyDoc.getElementsByTagName(ACTION_TAG);
        int len = actions.getLength();
        ArrayList actionList = new ArrayList(len);

        // constructCondition fills these two lists. AnyMarkupFileCondition names go to the first
        // and MarkupFileCondition names to the second, duplicates included.
        ArrayList anyMarkupNames = new ArrayList();
        ArrayList markupNames = new ArrayList();
        for (int i = 0; i < actions.getLength(); i++) {
            MarkupPolicy.Action action = constructAction(actions.item(i), attrValues, anyMarkupNames, markupNames);
            actionList.add(action);
        }

        // Only names not already present are copied over, but repeats already in markupNames stay.
        // For example, markupNames [A, A] merged with any names [A, B] gives [A, A, B].
        if (anyMarkupNames.size() > 0) {
            // duplicate any markup names into the markup name list
            for (int i = 0; i < anyMarkupNames.size(); i++) {
                if (!markupNames.contains(anyMarkupNames.get(i))) {
                    markupNames.add(anyMarkupNames.get(i));
                }
            }
        }

        // MAKE SURE THAT WE ALWAYS PROVIDE THE BASE MARKUP
        if (!markupNames.contains("Original")) {
            // Because Original is appended when it is absent, the list is never empty, and the
            // size check below always passes.
            markupNames.add("Original");
        }
        // This runs after the file's own actions are added, so an action named in the file keeps
        // the default value given there.
        addMissingActions(actionList);

        // Add the markup group properties
        Property groupProp = null;
        if (markupNames.size() > 0) {
            // From each group, keeps only the named markups plus the group's CSI_DocName entry.
            Property[] props = getMarkupFileProperties((String[]) markupNames.toArray(new String[markupNames.size()]),
                markupGroupProps);
            groupProp = new Property("MarkupFileProperties", props);
        }
        return new MarkupPolicy((MarkupPolicy.Action[]) actionList.toArray(new MarkupPolicy.Action[actionList.size()]),
            groupProp);
    }

    private MarkupPolicy.Action constructAction(Node actionNode, HashMap attrValues, ArrayList anyMarkupNames, ArrayList markupNames) {
        // getAttribute returns an empty string, not null, when the attribute is missing.
        Element actionElem = (Element) actionNode;
        String actionName = actionElem.getAttribute(NAME_ATTR);
        String actionValue = actionElem.getAttribute(DEFAULT_ATTR);
        NodeList conditions = actionElem.getElementsByTagName(EX_CONDITIONS_TAG);
        MarkupPolicy.Condition cond = null;
        // Only the first ExConditions descendant is read, and within it only the first child
        // element. If there is none, the action's condition is null.
        if (conditions.getLength() > 0) {
            NodeList children = ((Element) conditions.item(0)).getChildNodes();      //one only
            if (children != null && children.getLength() > 0) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child instanceof Element) {
                        cond = constructCondition((Element) child, attrValues, anyMarkupNames, markupNames);
                        break;      //only the first Element node we met
                    }
                }
            }
        }
        return new MarkupPolicy.Action(actionName, actionValue, cond);
    }

    private MarkupPolicy.Condition constructCondition(Element condElem, HashMap attrValues, ArrayList anyMarkupNames, ArrayList markupNames) {
        String condTag = condElem.getTagName();
        int condType = getConditionType(condTag);
        String name = null;
        String value = null;
        MarkupPolicy.Condition[] childConditions = null;
        // Types 0 to 2 are the And, Not and Or operators and carry only children. Types 3 and 4
        // are leaf conditions that carry a name and a value.
        switch (condType) {
        case 1:
        case 2:
        case 0: {
                // operator conditions are made of their child conditions
                childConditions = getChildConditions(condElem, attrValues, anyMarkupNames, markupNames);
                break;
            }
        default: {
                name = condElem.getAttribute(NAME_ATTR);
                value = condElem.getAttribute(VALUE_ATTR);
                // The map is looked up with the attribute text exactly as written. If that key is
                // absent, the value becomes null.
                if (isRuntimeVariable(value)) {
                    // replace the runtime variable value, like $CURRENT_USER
                    value = (String) attrValues.get(value);
                }
                // The name is collected however the condition would evaluate, so names inside a
                // Not operator are collected too.
                if (condType == 3) {
                    anyMarkupNames.add(name);
                } else {
                    markupNames.add(name);
                }
                break;
            }
        }
        return new MarkupPolicy.Condition(condType, name, value, childConditions);
    }

    private boolean isRuntimeVariable(String val) {
        return("$CURRENT_USER".equalsIgnoreCase(val));
    }

    /**
     * Recurses through constructCondition with the same name lists, so leaves nested at any depth
     * still add their names.
     */
    private MarkupPolicy.Condition[] getChildConditions(Element condElem, HashMap attrValues, ArrayList anyMarkupNames, ArrayList markupNames) {
        NodeList childNodes = condElem.getChildNodes();
        if (childNodes == null || childNodes.getLength() == 0) {
            return null;
        }
        ArrayList childList = new ArrayList(childNodes.getLength());
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode instanceof Element) {
                MarkupPolicy.Condition cond = constructCondition((Element) childNode, attrValues, anyMarkupNames, markupNames);
                if (cond != null) {
                    childList.add(cond);
                }
            }
        }
        // An operator with no element children gets null rather than an empty array.
        if (childList.size() > 0) {
            return (MarkupPolicy.Condition[]) childList.toArray(new MarkupPolicy.Condition[childList.size()]);
        }
        return null;
    }

    // if condition tag is not one of AndOperator, NotOperator, OrOperator, AnyMarkupFileCondition, MarkupFileCondition, throw exception
    private int getConditionType(String condTag) {
        // The numbers returned here are the condition types stored in MarkupPolicy.Condition and
        // tested in constructCondition.
        if (condTag.equalsIgnoreCase(AND_OPERATOR_TAG)) {
            return 0;
        } else if (condTag.equalsIgnoreCase(NOT_OPERATOR_TAG)) {
            return 1;
        } else if (condTag.equalsIgnoreCase(OR_OPERATOR_TAG)) {
            return 2;
        } else if (condTag.equalsIgnoreCase(ANY_MARKUP_FILE_CONDITION_TAG)) {
            return 3;
        } else if (condTag.equalsIgnoreCase(MARKUP_FILE_CONDITION_TAG)) {
            return 4;
        }

        // This class does not catch the exception, so an unknown tag stops the whole build and the
        // exception reaches the caller of getMarkupPolicy.
        IllegalArgumentException ex = new IllegalArgumentException(condTag);
        getLogger().error("The condition name is not supported in the markup policy file");
        throw ex;
    }

    private Property[] getMarkupGroupProperties(String[] markupNames, Property[] props) {
        if (props == null || markupNames.length == 0) {
            return null;
        }

        ArrayList propList = new ArrayList(markupNames.length);
        for (int i = 0; i < markupNames.length; i++) {
            for (int j = 0; j < props.length; j++) {
                Property _p = props[j].getFirstChildWithName(markupNames[i]);
                if (_p != null) {
                    propList.add(_p);
                }
            }
        }
        Property[] groupProps = null;
        if (propList.size() > 0) {
            groupProps = (Property[]) propList.toArray(new Property[propList.size()]);
        }
        return groupProps;
    }

    /**
     * Returns one Markup property per group, in group order, keeping each group's children in
     * their own order. For example, names [Original, Review] and a group with the children
     * CSI_DocName, Draft and Review give a Markup property holding CSI_DocName and Review.
     */
    private Property[] getMarkupFileProperties(String[] markupNames, Property[] markupGroupProps) {
        if (markupGroupProps == null || markupNames.length == 0) {
            return null;
        }

        Property[] markupProps = new Property[markupGroupProps.length];
        for (int j = 0; j < markupGroupProps.length; j++) {
            Property[] tmp = markupGroupProps[j].getChildren();
            ArrayList propList = new ArrayList(tmp.length);
            for (int i = 0; i < tmp.length; i++) {
                String propName = tmp[i].getName();
                if (!propName.equals("CSI_DocName")) {
                    for (int k = 0; k < markupNames.length; k++) {
                        if (markupNames[k].equals(propName)) {
                            propList.add(tmp[i]);
                            break;
                        }
                    }
                } else {
                        propList.add(tmp[i]);
                    }
            }
            markupProps[j] = new Property("Markup", (Property[]) propList.toArray(new Property[propList.size()]));
        }
        return markupProps;
    }

    /**
     * Each missing standard action is appended with the same value that createDefaultPolicy uses:
     * true for all of them except AutoOpenMarkup, which is false.
     */
    private void addMissingActions(ArrayList actions) {
        if (!containsAction(actions, "SaveNewMarkup")) {
            actions.add(new MarkupPolicy.Action("SaveNewMarkup", "true", null));
        }

        if (!containsAction(actions, "SaveExistingMarkup")) {
            actions.add(new MarkupPolicy.Action("SaveExistingMarkup", "true", null));
        }

        if (!containsAction(actions, "EditMarkup")) {
            actions.add(new MarkupPolicy.Action("EditMarkup", "true", null));
        }

        if (!containsAction(actions, "DeleteMarkup")) {
            actions.add(new MarkupPolicy.Action("DeleteMarkup", "true", null));
        }

        if (!containsAction(actions, "OpenMarkup")) {
            actions.add(new MarkupPolicy.Action("OpenMarkup", "true", null));
        }

        if (!containsAction(actions, "AutoOpenMarkup")) {
            actions.add(new MarkupPolicy.Action("AutoOpenMarkup", "false", null));
        }
    }

    /**
     * Names are compared case-sensitively, so an action written as saveNewMarkup does not stop the
     * default SaveNewMarkup from being added.
     */
    private boolean containsAction(ArrayList actions, String name) {
        boolean found = false;
        for (int i = 0; i < actions.size(); i++) {
            if (name.equals(((MarkupPolicy.Action) actions.get(i)).getName())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Uses the same six default actions and wraps the given markup properties as they are, without
     * reading a file or filtering by name.
     */
    public static MarkupPolicy createDefaultPolicy(Property[] markupProps) {
        MarkupPolicy.Action[] actions = new MarkupPolicy.Action[] {
                new MarkupPolicy.Action("SaveNewMarkup", "true", null),
                new MarkupPolicy.Action("SaveExistingMarkup", "true", null),
                new MarkupPolicy.Action("EditMarkup", "true", null),
                new MarkupPolicy.Action("DeleteMarkup", "true", null),
                new MarkupPolicy.Action("OpenMarkup", "true", null),
                new MarkupPolicy.Action("AutoOpenMarkup", "false", null),
            };

        return new MarkupPolicy(actions, new Property("MarkupFileProperties", markupProps));
    }

    // just for test ONLY, testing the functionality; the policy file may be given as first argument
    public static void main(String[] args) {
        // Takes the policy path from the first argument when one is given. It prints the resulting
        // policy, or null if parsing failed, and ignores any IOException.
        MarkupPolicyGenerator generator = new MarkupPolicyGenerator(args.length > 0 ? args[0] : "c:\\temp\\markuppolicy.xml");
        try {
            HashMap map = new HashMap();
            map.put("$CURRENT_USER", "TestUser");

            MarkupPolicy policy = generator.getMarkupPolicy(map, null);
            System.out.println(policy);
        } catch (IOException e) {
        }
    }
}
