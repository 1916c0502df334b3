package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.PropertyDescriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The metadata of a bundle, as read from its metadata XML file (root element
 * {@code bundleMetadata}, with repeated {@code typeInfo} and {@code propertyInfo} elements).
 */
@XmlRootElement(name = "bundleMetadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class BundleMetadata {
   public TypeDescriptorEx[] typeInfo;
   public PropertyDescriptor[] propertyInfo;
}
