/*
 * Describes a host offered for a storage operation: its reference, names and cluster, any
 * compatibility issue, whether the operation is allowed, and its virtual NICs.
 */
package com.vmware.vsphere.client.h5.storage.data.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageOperationHostData {
   public ManagedObjectReference hostRef;
   public String formattedName;
   public String hostName;
   public String clusterName;
   public String compatibilityIssue;
   public boolean isOperationAllowed;
   public String[] virtualNics;
}
