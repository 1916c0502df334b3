/*
 * Method annotation kept at runtime so reflection can read its value.
 */
package com.vmware.vsphere.client.error.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlArray {
	/**
	 * Required: no default is given.
	 */
	String value();
}
