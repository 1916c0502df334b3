/*
 * Describes a port match by an int operation code, a port and a range end, both as strings.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgPortModel {
   public int operation;
   public String port;
   public String portRangeEnd;
}
