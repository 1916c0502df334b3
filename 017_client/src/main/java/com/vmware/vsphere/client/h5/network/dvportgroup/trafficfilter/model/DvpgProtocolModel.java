/*
 * Describes a protocol match by an operation code, a type code and a custom value string.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgProtocolModel {
   public int operation;
   public int type;
   public String customValue;
}
