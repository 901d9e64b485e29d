package com.melsanor.jvueserver.packagefile;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;

/** Both policy generators build from the sample policy file the same decisions for each markup. */
class MarkupPolicyGeneratorTest {

	/**
	 * This path is resolved against the working directory, which must be the project root.
	 */
	private static final String SAMPLE = "src/main/webapp/files/policies/markuppolicy.xml";

	private static Property markup(String name, String author, String status) {
		// Pages belongs to every markup but is named in no condition, so the policy must drop it.
		return new Property("Markup", new Property[] { new Property(Property.CSI_DocName, name),
			new Property("Author", author), new Property("Status", status), new Property("Pages", "2") });
	}

	@Test
	void conditionsDecideEachActionPerMarkup() throws Exception {
		HashMap<String, String> user = new HashMap<>();
		// The conditions compare each markup's Author with this variable's value.
		user.put("$CURRENT_USER", "TestUser");
		Property[] markups = { markup("mine", "TestUser", "Final"), markup("theirs", "Other", "Draft") };
		// Two generators from different packages read the same file and the same markups, and the
		// loop requires the same decisions from both.
		MarkupPolicy[] policies = { new MarkupPolicyGenerator(SAMPLE).getMarkupPolicy(user, markups),
			new com.melsanor.vuelink.util.MarkupPolicyGenerator(SAMPLE).getMarkupPolicy(user, markups) };
		for (MarkupPolicy policy : policies) {
			// EditMarkup: allowed unless NOT(Author is the user)
			assertTrue(policy.isActionAllowed("EditMarkup", "mine"));
			assertFalse(policy.isActionAllowed("EditMarkup", "theirs"));
			// DeleteMarkup: refused unless the user is the author AND some markup is a draft
			assertTrue(policy.isActionAllowed("DeleteMarkup", "mine"));
			assertFalse(policy.isActionAllowed("DeleteMarkup", "theirs"));
			// the file's own default, and an action the file leaves out gets its default
			assertTrue(policy.isActionAllowed("AutoOpenMarkup", "mine"));
			assertTrue(policy.containsAction("SaveNewMarkup"));
			assertFalse(policy.toString().contains("Pages"), "only the properties named in conditions are kept");
		}
	}
}
