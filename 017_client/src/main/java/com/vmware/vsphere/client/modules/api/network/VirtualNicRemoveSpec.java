/*
 * Names a virtual NIC and its port group; the console flag is a Boolean that can be null.
 */
package com.vmware.vsphere.client.modules.api.network;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VirtualNicRemoveSpec {
   public Boolean isServiceConsoleVirtualNic;
   public String virtualNicName;
   public String portgroupName;
}
