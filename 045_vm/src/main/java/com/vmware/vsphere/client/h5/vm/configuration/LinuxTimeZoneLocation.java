package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * This class represents the Linux time zone location. It used for unmarshalling
 * the time zone configuration.
 */
@Dto
class LinuxTimeZoneLocation {

   /**
    * Location name, taken from the name attribute of its element.
    */
   @XmlAttribute(required = true)
   public String name;

}
