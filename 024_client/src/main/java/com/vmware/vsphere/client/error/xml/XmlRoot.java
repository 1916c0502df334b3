package com.vmware.vsphere.client.error.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the corresponding XML Schema element name
 * for the value object type being serialized as root element in the 
 * XML document.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlRoot {
	/**
	 * Applies whenever an instance is encoded, at any depth, and overrides the name chosen by the
	 * caller. An empty value is ignored.
	 */
	String value();
}
