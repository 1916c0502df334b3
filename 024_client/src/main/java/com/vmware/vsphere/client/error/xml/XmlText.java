package com.vmware.vsphere.client.error.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate when an object is stored in a property / field,
 * its default string value is to be used as the inner text of the XML element
 * corresponding to the object.
 */
@Target( {ElementType.METHOD} )
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlText {
}
