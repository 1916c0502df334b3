/*
 * Describes a system traffic type match by an operation code and a type string;
 * enableSystemQualifier starts false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgSystemQualifierModel {
   public int trafficOperation;
   public String trafficType;
   public boolean enableSystemQualifier = false;
}
