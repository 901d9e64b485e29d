package com.melsanor.vuelink.util;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is responsible for building the MarkupPolicy from an XML policy
 * file and the markup file properties.
 * 
 */
public class MarkupPolicyGenerator {

	// constants for XML elements
	private static final String ELEM_ACTION = "Action";
	private static final String ELEM_EXCONDITIONS = "ExConditions";
	private static final String ELEM_ANDOPERATOR = "AndOperator";
	private static final String ELEM_NOTOPERATOR = "NotOperator";
	private static final String ELEM_OROPERATOR = "OrOperator";
	private static final String ELEM_ANYMARKUPFILECONDITION = "AnyMarkupFileCondition";
	private static final String ELEM_MARKUPFILECONDITION = "MarkupFileCondition";

	// constants for XML attributes
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DEFAULT = "default";
	private static final String ATTR_VALUE = "value";

	public static final String CurrentUser = "$CURRENT_USER";

	private static final Logger m_logger = LogManager.getLogger(MarkupPolicyGenerator.class);

	private String m_policyFile;

	public MarkupPolicyGenerator(String policyFile) {
		m_policyFile = policyFile;
	}

	/**
	 * Get the InputStream for the policy file.
	 * 
	 * @return the InputStream object that points to the policy file, or null
	 *         if the path is not valid
	 */
	private InputStream getPolicyInputStream() throws IOException {
		String validFileName = SecurityCheckUtil.getValidFilePath("getPolicyInputStream", m_policyFile);
		if (validFileName == null) {
			return null;
		} else {
			return new FileInputStream(validFileName);
		}
	}

	/**
	 * Create the DocumentBuilder instance.
	 * 
	 * @return the DocumentBuilder instance
	 */
	private DocumentBuilder getDocumentBuilder() {
		DocumentBuilder builder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs referenced by the policy file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// The error is only logged. A null builder makes getPolicyDocument, and in turn
			// getMarkupPolicy, return null.
			m_logger.error("Cann't create new DocumentBuilder instance");
		}
		return builder;
	}

	/**
	 * Get the Document object from the policy file.
	 * 
	 * @return the Document object
	 */
	private Document getPolicyDocument() throws IOException {
		DocumentBuilder builder = getDocumentBuilder();
		if (builder == null) {
			return null;
		}
		Document doc = null;
		try {
			// If the path check fails, getPolicyInputStream returns null, and that null goes
			// straight into parse. The stream opened here is never closed in this method.
			doc = builder.parse(getPolicyInputStream());
		} catch (SAXException e) {
			// A parse error is logged and swallowed, so the caller gets a null policy rather than
			// an exception. An IOException from reading the file still propagates.
			m_logger.error("Cann't parse the xml policy file");
		}
		return doc;
	}

	/**
	 * Get the MarkupPolicy object. Condition values that name a runtime
	 * variable are resolved from <code>runtimeVariables</code>.
	 * <code>props</code> is the array of Property objects that describe the
	 * markup files; only the properties referenced by the policy conditions
	 * are kept.
	 * 
	 * @param runtimeVariables
	 *            the values of the runtime variables, keyed by variable name
	 * @param props
	 *            the markup file Property array
	 * @return the MarkupPolicy object for this client
	 * @throws IOException
	 *             if the policy file cannot be read
	 */
	public MarkupPolicy getMarkupPolicy(HashMap runtimeVariables, Property[] props) throws IOException {
		Document doc = getPolicyDocument();
		if (doc == null) {
			return null;
		}
		NodeList nl = doc.getElementsByTagName(ELEM_ACTION);
		int numActions = nl.getLength();
		ArrayList actions = new ArrayList(numActions);
		HashSet anyFileNames = new HashSet();
		HashSet fileNames = new HashSet();
		// construct all the Action objects
		for (int i = 0; i < nl.getLength(); i++) {
			actions.add(constructAction(nl.item(i), runtimeVariables, anyFileNames, fileNames));
		}

		// get the markup file properties, if any
		if (anyFileNames.size() > 0) { // we have AnyMarkupFileCondition defined
			// AnyMarkupFileCondition names and MarkupFileCondition names are handled the same way
			// from here on; the two sets are kept apart only while the conditions are built.
			fileNames.addAll(anyFileNames); // merge two sets
		}
		// "Original" is always added, so the set below is never empty and the size check on line
		// 153 always passes.
		if (!fileNames.contains("Original")) { // we always need to have the Original property
			fileNames.add("Original");
		}

		Property markupFileProperties = null;

		// Add missing default action
		addMissingActions(actions);

		if (fileNames.size() > 0) {
			// keep only the markup file properties named in the conditions
			Property[] tmpprop = getMarkupFileProperties((String[]) fileNames
					.toArray(new String[fileNames.size()]), props);
			markupFileProperties = new Property("MarkupFileProperties", tmpprop);
		}

		// create and return the MarkupPolicy instance
		return new MarkupPolicy((MarkupPolicy.Action[]) actions
				.toArray(new MarkupPolicy.Action[actions.size()]), markupFileProperties);
	}

	/**
	 * Construct the Action object for XML nodes <Action/>
	 * 
	 * @param node
	 *            the XML node that represent the <Action/> tag
	 * @param runtimeVariables
	 *            the values of the runtime variables
	 * @return the Action object that represent the <Action/> tag
	 */
	private MarkupPolicy.Action constructAction(Node node, HashMap runtimeVariables, HashSet anyFileNames,
			HashSet fileNames) {
		Element actionElem = (Element) node;
		String name = actionElem.getAttribute(ATTR_NAME);
		String defaultVal = actionElem.getAttribute(ATTR_DEFAULT);
		MarkupPolicy.Condition condition = null;
		// construct the condition if it is defined
		NodeList condNodes = actionElem.getElementsByTagName(ELEM_EXCONDITIONS);
		if (condNodes.getLength() > 0) {
			// Only the first ExConditions element is used. Because getElementsByTagName searches
			// every descendant, it may be one nested inside a deeper element.
			condNodes = ((Element) condNodes.item(0)).getChildNodes();
			if (condNodes != null && condNodes.getLength() > 0) {
				for (int i = 0; i < condNodes.getLength(); i++) {
					Node item = condNodes.item(i);
					if (!(item instanceof Element)) {
						continue;
					}
					// Only the first element child becomes the condition. Text and whitespace
					// nodes are skipped, and any later sibling conditions are ignored.
					condition = constructCondition((Element) item, runtimeVariables, anyFileNames, fileNames);
					break;
				}
			}
		}
		return new MarkupPolicy.Action(name, defaultVal, condition);
	}

	/**
	 * Construct the Condition tree from XML Element
	 * 
	 * @param condNode
	 *            the XML element node that contains the condition
	 * @param runtimeVariables
	 *            the values of the runtime variables
	 * @param anyFileNames
	 *            the set that will store the <AnyMarkupFileCondition>
	 *            attributes, used for finding out what properties need to be
	 *            fetched.
	 * @param fileNames
	 *            the set that will store the <MarkupFileCondition> attributes,
	 *            used for finding out what properties need to be fetched.
	 * @return a Condition instance
	 */
	private MarkupPolicy.Condition constructCondition(Element condNode, HashMap runtimeVariables,
			HashSet anyFileNames, HashSet fileNames) {
		// An unknown tag name throws IllegalArgumentException, and that exception escapes from
		// getMarkupPolicy.
		int type = getConditionType(condNode.getTagName());
		String attrName = null, attrValue = null;
		MarkupPolicy.Condition[] childNodes = null;
		// decide what type it is: 0 = AND, 1 = NOT, 2 = OR
		if (type == 0 || type == 1 || type == 2) {
			// a composite node
			childNodes = getChildConditions(condNode, runtimeVariables, anyFileNames, fileNames);
		} else { // leaf node
			attrName = condNode.getAttribute(ATTR_NAME);
			attrValue = condNode.getAttribute(ATTR_VALUE);
			// A value equal to "$CURRENT_USER", compared without regard to case, is replaced by
			// the map entry for that exact key. With a different case, or with no entry, the value
			// becomes null.
			if (isRuntimeVariable(attrValue)) {
				// The lookup uses attrValue as it appears in the file, so the map key must match
				// that spelling exactly, even though the match above ignores case.
				attrValue = (String) runtimeVariables.get(attrValue);
			}
			if (type == 3) { // AnyMarkupFileCondition
				anyFileNames.add(attrName);
			} else {
				fileNames.add(attrName);
			}
		}
		return new MarkupPolicy.Condition(type, attrName, attrValue, childNodes);
	}

	private boolean isRuntimeVariable(String variableName) {
		// Only $CURRENT_USER counts as a runtime variable; any other value is kept as a literal.
		if (CurrentUser.equalsIgnoreCase(variableName)) {
			return true;
		}
		return false;
	}

	/**
	 * Recursively get all the child conditions from the Condition element.
	 * 
	 * @param condNode
	 *            the Element object that represents the Condition tree's root
	 *            node
	 * @param runtimeVariables
	 *            the values of the runtime variables
	 * @param anyFileNames
	 *            the set that will store the <AnyMarkupFileCondition>
	 *            attributes, used for finding out what properties need to be
	 *            fetched.
	 * @param fileNames
	 *            the set that will store the <MarkupFileCondition> attributes,
	 *            used for finding out what properties need to be fetched.
	 * @return the array of MarkupPolicy.Condition objects, null if no condition
	 *         exists
	 */
	private MarkupPolicy.Condition[] getChildConditions(Element condNode, HashMap runtimeVariables,
			HashSet anyFileNames, HashSet fileNames) {
		NodeList children = condNode.getChildNodes();
		if (children == null || children.getLength() == 0) {
			return null;
		}
		ArrayList list = new ArrayList(children.getLength());
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (!(item instanceof Element)) {
				continue;
			}
			MarkupPolicy.Condition cond = constructCondition((Element) item, runtimeVariables, anyFileNames,
					fileNames);
			if (cond != null) {
				list.add(cond);
			}
		}
		if (list.size() > 0) {
			return (MarkupPolicy.Condition[]) list.toArray(new MarkupPolicy.Condition[list.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Get the tag type.
	 * 
	 * @param tagName
	 *            the tag name.
	 * @return the condition's type as an integer.
	 */
	private int getConditionType(String tagName) {
		// Tag names are matched without regard to case. The numbers returned here are the type
		// codes that constructCondition tests for.
		if (tagName.equalsIgnoreCase(ELEM_ANDOPERATOR)) {
			return 0;
		} else if (tagName.equalsIgnoreCase(ELEM_NOTOPERATOR)) {
			return 1;
		} else if (tagName.equalsIgnoreCase(ELEM_OROPERATOR)) {
			return 2;
		} else if (tagName.equalsIgnoreCase(ELEM_ANYMARKUPFILECONDITION)) {
			return 3;
		} else if (tagName.equalsIgnoreCase(ELEM_MARKUPFILECONDITION)) {
			return 4;
		} else {
			m_logger.error("The condition name is not supported in the markup policy file");
			throw new IllegalArgumentException(tagName);
		}
	}

	/**
	 * Get the Property objects that have the same name as those specified in
	 * the allGrpNames.
	 * 
	 * @param allGrpNames
	 *            the names of the child properties to look for
	 * @param allGroups
	 *            the Property objects whose children are searched
	 * @return the array of Property objects, all have the same name as given in
	 *         allGrpNames
	 */
	private Property[] getMarkupGroupProperties(String[] allGrpNames, Property[] allGroups) {
		// Nothing in this class calls this method.
		if (allGroups == null || allGrpNames.length == 0) {
			return null;
		}
		ArrayList result = new ArrayList(allGrpNames.length);
		String agName = null;
		for (int i = 0; i < allGrpNames.length; i++) {
			// For each name, the first matching child of every group is collected. A name present
			// in 3 groups therefore contributes 3 entries, in name-major order.
			for (int j = 0; j < allGroups.length; j++) {
				agName = allGrpNames[i];
				Property child = allGroups[j].getFirstChildWithName(agName);
				if (child != null) {
					result.add(child);
				}
			}
		}

		Property[] temp = null;
		if (result.size() > 0) {
			temp = (Property[]) result.toArray(new Property[result.size()]);
		}
		return temp;
	}

	/**
	 * Get the Property objects that have the same name as specified in fileNames
	 * for all Property objectes in allFile array. The CSI_DocName property is
	 * always kept.
	 * 
	 * @param fileNames
	 *            the names of the child properties to keep
	 * @param allFiles
	 *            the markup file Property objects
	 * @return the array of Property objects, all have same name as those in fileNames
	 * array
	 */
	private Property[] getMarkupFileProperties(String[] fileNames, Property[] allFiles) {
		if (allFiles == null || fileNames.length == 0) {
			return null;
		}
		String currfile = null;
		// There is one output entry per input file, always renamed "Markup", and each keeps only
		// the named children.
		Property[] result = new Property[allFiles.length];
		for (int i = 0; i < allFiles.length; i++) {
			Property[] children = allFiles[i].getChildren();
			ArrayList tmp = new ArrayList(children.length);
			for (int j = 0; j < children.length; j++) {
				currfile = children[j].getName();
				// CSI_DocName is kept whatever names were requested.
				if (!currfile.equals("CSI_DocName")) {
					for (int k = 0; k < fileNames.length; k++) {
						if (fileNames[k].equals(currfile)) {
							tmp.add(children[j]);
							break;
						}
					}
				} else {
					tmp.add(children[j]);
				}
			}
			// A file with no matching children still yields a "Markup" Property, with an empty
			// child array.
			result[i] = new Property("Markup", (Property[]) tmp.toArray(new Property[tmp.size()]));
		}
		return result;
	}

	/**
	 * Fill in actions missing from the policy file with default values.
	 * 
	 * @param actions the ArrayList contain Action instances we want to check for.
	 */
	private void addMissingActions(ArrayList actions) {
		// These defaults must stay the same as those in createDefaultPolicy: every action "true"
		// except AutoOpenMarkup, which is "false".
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
	 * Check whether the action list contains the action name specified.
	 * 
	 * @param actions the ArrayList that contain Action instances we want to check for.
	 * @param name the action name
	 * @return true if contains, false others
	 */
	private boolean containsAction(ArrayList actions, String name) {
		boolean flag = false;
		for (int i = 0; i < actions.size(); i++) {
			// Names are matched exactly, with case significant, unlike the XML tag matching.
			if (name.equals(((MarkupPolicy.Action) actions.get(i)).getName())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Prepare a default markup policy.
	 * @param markupProps the markup archive file properties, required.
	 * 
	 * @return the default MarkupPolicy object
	 */
	public static MarkupPolicy createDefaultPolicy(Property[] markupProps) {
		MarkupPolicy.Action[] actions = new MarkupPolicy.Action[6];
		actions[0] = new MarkupPolicy.Action("SaveNewMarkup", "true", null);
		actions[1] = new MarkupPolicy.Action("SaveExistingMarkup", "true", null);
		actions[2] = new MarkupPolicy.Action("EditMarkup", "true", null);
		actions[3] = new MarkupPolicy.Action("DeleteMarkup", "true", null);
		actions[4] = new MarkupPolicy.Action("OpenMarkup", "true", null);
		actions[5] = new MarkupPolicy.Action("AutoOpenMarkup", "false", null);
		return new MarkupPolicy(actions, new Property("MarkupFileProperties", markupProps));
	}

	/**
	 * Test driver for MarkupPolicyGenerator. The policy file may be given as first argument.
	 */
	public static void main(String[] args) {
		MarkupPolicyGenerator gen = new MarkupPolicyGenerator(args.length > 0 ? args[0]
				: "G:/EclipseProjects/ISDK/WebContent/WEB-INF/lib/MarkupPolicy.xml");
		try {
			HashMap map = new HashMap();
			map.put(MarkupPolicyGenerator.CurrentUser, "sampleuser");
			MarkupPolicy policy = gen.getMarkupPolicy(map, null);
			// A null policy is printed as "null"; an IOException is ignored.
			System.out.println(policy);
		} catch (IOException e) {
		}
	}

}
