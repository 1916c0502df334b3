/*
 * Carries one standard network for the switch diagram: its managed object reference, its name and
 * a count of virtual machines.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class StandardNetworkSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference provider;
   public String name;
   public int vmCount;
}
