/*
 * Single-flag holder telling whether a port group's ports are blocked.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgMiscPolicyModel {
   public boolean arePortsBlocked;
}
