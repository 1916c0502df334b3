/*
 * Holds an untyped cost value with an optional VM path and disk UUID.
 */
package com.vmware.vsphere.client.vsancommon.data;

import com.vmware.vim.binding.vmodl.optional;

public class VsanReconfigureCostData {

   @optional
   public String vmPath;

   @optional
   public String diskVsanUuid;

   public Object cost;
}
