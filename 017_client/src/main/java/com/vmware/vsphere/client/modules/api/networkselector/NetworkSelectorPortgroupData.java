/*
 * One network entry for the selector: its reference, names, switch uuid, portgroup key, opaque
 * type and NSX details.
 */
package com.vmware.vsphere.client.modules.api.networkselector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetworkSelectorPortgroupData {
   public ManagedObjectReference networkRef;
   /**
    * These type flags are boxed and may be null; the NSX flags below are primitives and default to
    * false.
    */
   public Boolean isStandardNetwork;
   public Boolean isOpaqueNetwork;
   public Boolean isUplink;
   public String name;
   public String dvsName;
   public String dvsUuid;
   public String portgroupKey;
   public String opaqueNetworkType;
   public boolean isNsxNetwork;
   public boolean isNsxPortgroup;
   public String dvpgNsxId;
}
