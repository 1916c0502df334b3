/*
 * Identifies the port group to remove by its name alone.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PortGroupRemoveSpec {
   public String portgroupName;
}
