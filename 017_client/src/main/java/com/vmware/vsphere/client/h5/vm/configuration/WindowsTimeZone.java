/*
 * JAXB-mapped Windows time zone identified by a required integer code attribute.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import com.vmware.vise.core.model.annotation.Dto;

import javax.xml.bind.annotation.XmlAttribute;

@Dto
public class WindowsTimeZone {
   @XmlAttribute(required = true)
   public int code;
}
