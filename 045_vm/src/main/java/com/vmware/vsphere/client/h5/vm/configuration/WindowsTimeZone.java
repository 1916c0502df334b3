package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * This class represents the Windows time zone. It used for unmarshalling the
 * time zone configuration.
 */
@Dto
class WindowsTimeZone {

   /**
    * Primitive int, so an absent attribute leaves zero rather than null.
    */
   @XmlAttribute(required = true)
   public int code;

}
