/*
 * Describes one reconfigure-cost query: a target policy plus optional arrays of disk vSAN UUIDs
 * and VM paths.
 */
package com.vmware.vsphere.client.vsan.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

@data
public class VsanCalculateReconfigureCostSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String policy;
   @optional
   public String[] diskVsanUuids;
   @optional
   public String[] vmPaths;
}
