/*
 * Names a port group and nests a VirtualNicRemoveSpec, which has its own portgroupName field.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.network.VirtualNicRemoveSpec;

@Dto
public class PortGroupRemoveSpec {
   public VirtualNicRemoveSpec virtualNicSpec;
   public String portgroupName;
}
