package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents the Linux time zone area. It used for unmarshalling the
 * time zone configuration.
 */
@Dto
class LinuxTimeZoneArea {

   /**
    * Marked required only in the schema JAXB would generate. The unmarshaller in
    * TimeZoneConfigurator sets no schema, so a missing name comes through as null.
    */
   @XmlAttribute(required = true)
   public String name;

   /**
    * Each nested LinuxTimeZoneLocation element becomes one entry, in document order.
    */
   @XmlElement(name = "LinuxTimeZoneLocation")
   public List<LinuxTimeZoneLocation> locations;

}
