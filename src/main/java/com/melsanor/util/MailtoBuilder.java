/*
 * Assembles a mailto URL from optional recipient arrays, a subject, a body and attachment names.
 * Each setter stores the given reference, and a null field leaves that part out of the URL that
 * toMailtoUrl builds.
 */
package com.melsanor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MailtoBuilder {
	
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String   subject;
	private String   body;
	private String[] attachments;
	
	public MailtoBuilder() {
		to   = null;
		cc   = null;
		bcc  = null;
		subject = null;
		body = null;
		attachments = null;
	}

	public String[] getTo() {
    return to;
  }

	public void setTo(String[] to) {
    this.to = to;
  }

	public String[] getCc() {
    return cc;
  }

	public void setCc(String[] cc) {
    this.cc = cc;
  }

	public String[] getBcc() {
    return bcc;
  }

	public void setBcc(String[] bcc) {
    this.bcc = bcc;
  }

	public String getSubject() {
    return subject;
  }

	public void setSubject(String subject) {
    this.subject = subject;
  }

	public String getBody() {
    return body;
  }

	public void setBody(String body) {
    this.body = body;
  }

	public String[] getAttachments() {
    return attachments;
  }

	public void setAttachments(String[] attachments) {
    this.attachments = attachments;
  }

	/**
	 * Creates a URL of the type mailto:
	 * @return the mailto URL
	 */
	public String toMailtoUrl() {
		final String COMMA = ",";
		final String QUESTION_MARK = "?";
		final String AMPERSAND = "&";
		String mailto = "mailto:"; /*NON-NLS*/
		// first records whether a query parameter has been written yet, so the first one present
		// among cc, bcc, subject, body and attachment is preceded by '?' and each later one by
		// '&'.
		boolean first = false;
		if (to != null) {
			for(int i=0; i<to.length; i++) {
				// Recipient addresses and list values are added without percent-encoding, so
				// reserved characters go into the URL as they are.
				mailto += (i == 0 ? "" : COMMA) + to[i];
			}
		}
		// An empty but non-null array still adds its key with no value, for example "?cc=".
		if(cc != null) {
			if(!first) {
				mailto += QUESTION_MARK; 
				first = true;
			} else {
				mailto += AMPERSAND;
			}
			mailto += "cc="; /*NON-NLS*/
			for(int i=0; i<cc.length; i++) {
				mailto += (i == 0 ? "" : COMMA) + cc[i];
			}
		}
		if(bcc != null) {
			if(!first) {
				mailto += QUESTION_MARK; 
				first = true;
			} else {
				mailto += AMPERSAND;
			}
			mailto += "bcc="; /*NON-NLS*/
			for(int i=0; i<bcc.length; i++) {
				mailto += (i == 0 ? "" : COMMA) + bcc[i];
			}
		}
		if(subject != null) {
			if(!first) {
				mailto += QUESTION_MARK; 
				first = true;
			} else {
				mailto += AMPERSAND;
			}
			mailto += "subject="; //$NON-NLS-1$ 
			// For example, to {"a", "b"} with subject "Hi there" and nothing else set gives
			// "mailto:a,b?subject=Hi%20there".
			mailto += encode(subject);
		}
		if(body != null) {
			if(!first) {
				mailto += QUESTION_MARK; 
				first = true;
			} else {
				mailto += AMPERSAND;
			}
			mailto += "body="; /*NON-NLS*/
			mailto += encode(body);
		}
		if (attachments != null) {
			if(!first) {
				mailto += QUESTION_MARK; 
				first = true;
			} else {
				mailto += AMPERSAND;
			}
			mailto += "attachment="; /*NON-NLS*/
			for(int i=0; i<attachments.length; i++) {
				mailto += (i == 0 ? "" : COMMA) + attachments[i];
			}
		}
		return mailto;
	}

	private static String encode(String value) {
		try {
			// URLEncoder form-encodes a space as '+', which a mailto URL does not read as a space,
			// so each '+' is replaced with %20. A literal plus has already been encoded as %2B, so
			// the replace cannot change it.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset that every Java platform must support, so this is reached only on
			// a nonconforming runtime.
			throw new IllegalStateException(e);
		}
	}

}
