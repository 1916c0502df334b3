package com.vmware.vsphere.client.error.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the corresponding XML Schema element name
 * for this class or property.
 */

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlElement {
	// An empty value leaves the default element name unchanged.
	public String value();
}
