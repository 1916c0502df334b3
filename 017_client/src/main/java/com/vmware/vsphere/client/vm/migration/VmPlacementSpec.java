/*
 * Names one VM together with the relocate spec and move priority that describe where and how to
 * place it.
 */
package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmPlacementSpec {

   public ManagedObjectReference vm;

   public RelocateSpec relocateSpec;

   public VirtualMachine.MovePriority priority;
}
