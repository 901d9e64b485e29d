/**
 * Sets the XML namespace for the types and root elements mapped in this package.
 */
@XmlSchema(namespace = "artifact.wsclient.vuelink.melsanor.com")
package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlSchema;
