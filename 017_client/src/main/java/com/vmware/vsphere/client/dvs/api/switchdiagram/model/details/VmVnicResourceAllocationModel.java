/*
 * Shares level and value, reservation and limit of an adapter; boxed types let each stay null.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model.details;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmVnicResourceAllocationModel {
   public String sharesLevel;
   public Integer sharesValue;
   public Long reservation;
   public Long limit;
}
