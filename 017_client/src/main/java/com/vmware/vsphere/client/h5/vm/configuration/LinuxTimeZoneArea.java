/*
 * JAXB-mapped area of Linux time zones: a required name attribute plus its repeated
 * LinuxTimeZoneLocation elements.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@Dto
public class LinuxTimeZoneArea {
   @XmlAttribute(required = true)
   public String name;

   @XmlElement(name = "LinuxTimeZoneLocation")
   public List<LinuxTimeZoneLocation> locations;
}
