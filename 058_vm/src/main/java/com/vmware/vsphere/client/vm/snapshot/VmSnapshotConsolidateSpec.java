package com.vmware.vsphere.client.vm.snapshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Spec wrapper object for the disk consolidation performed on a virtual machine
 */
@data
public class VmSnapshotConsolidateSpec extends DataObjectImpl {
   /**
    * Carries no fields; the target VM comes from the reference passed to apply.
    */
   private static final long serialVersionUID = 1L;
}
