/*
 * Data object passed as a DVPort query parameter: the port data adapter reads the switch reference
 * and folds the optional portgroup, host and VM filters into the port criteria.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class DistributedVirtualPortFilterSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference dvs;

   @optional
   public ManagedObjectReference[] portgroups;

   @optional
   public ManagedObjectReference[] hosts;

   @optional
   public ManagedObjectReference[] vms;

   @optional
   public PortCriteria portCriteria;

   /**
    * When positive and smaller than the key count, the adapter keeps only this many leading port
    * keys.
    */
   @optional
   public Integer maxPortCount;
}
