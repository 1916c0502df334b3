/*
 * JAXB-mapped Linux time zone location holding only its required name attribute.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import javax.xml.bind.annotation.XmlAttribute;

@Dto
public class LinuxTimeZoneLocation {
   @XmlAttribute(required = true)
   public String name;
}
