/*
 * Method annotation retained at runtime, so reflective code can read its string.
 */
package com.vmware.vsphere.client.error.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlAttribute {
	/**
	 * Must be given at each use.
	 */
	public String value();
}
