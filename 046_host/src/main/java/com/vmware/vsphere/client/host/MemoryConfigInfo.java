/*
 * Data object with four memory figures stored as doubles: system, virtual machines, service
 * console and capacity.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * List of memory parameters and their values.
 */
@data
public class MemoryConfigInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public double system;

   public double virtualMachines;

   public double serviceConsole;

   public double capacity;
}
