/*
 * Holds the migration parameters for one virtual machine: a relocate spec, optional lists of
 * recommendations and cancelled recommendations, a move priority and the checks to run. The
 * annotations declare that validating it returns an array of check Results and list the vim faults
 * that applying it may throw.
 */
package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vise.core.model.applyThrows;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;
import com.vmware.vise.core.model.validateReturns;
import com.vmware.vsphere.client.vm.check.CheckType;

/**
 * Encapsulates the parameters for migrating a particular virtual machine (one instance of
 * this class per VM).
 */
@data
@validateReturns("com.vmware.vim.binding.vim.vm.check.Result[]")
@applyThrows({"com.vmware.vim.binding.vim.fault.InvalidState",
   "com.vmware.vim.binding.vim.fault.InvalidDatastore",
   "com.vmware.vim.binding.vim.fault.MigrationFault",
   "com.vmware.vim.binding.vim.fault.VmConfigFault",
   "com.vmware.vim.binding.vim.fault.FileFault",
   "com.vmware.vim.binding.vim.fault.Timedout",
   "com.vmware.vim.binding.vim.fault.InsufficientResourcesFault"})
public class LocationSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   // The only field not marked @optional.
   public RelocateSpec relocateSpec;
   @optional
   public String[] recommendations;
   @optional
   public String[] cancelRecommendations;
   @optional
   public VirtualMachine.MovePriority priority;
   @optional
   public CheckType[] testsToRun;

}
