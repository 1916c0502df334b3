/*
 * Shared fields for host and cluster license rows: compute resource, names, a nullable
 * SPBM-enabled flag, an unlicensed-use flag and an action that defaults to NONE.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SpbmLicenseBaseData {
   public ManagedObjectReference computeResource;
   public String name;
   public String datacenterName;
   public Boolean spbmEnabled;
   public boolean isUnlicensedUse;
   public SpbmEnableAction availableAction = SpbmEnableAction.NONE;
}
