/*
 * Defaults used when editing a scheduled VM migration task: migration type, target compute
 * resource, network adapter matches, move priority and replication group data.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.vm.model.VmNetworkAdapterNetworkMatch;

import java.util.HashMap;
import java.util.List;

@Dto
public class VmMigrationScheduledTaskEditDefaultsData {
   public String migrationType;
   public ManagedObjectReference computeResource;
   public List<VmNetworkAdapterNetworkMatch> networkMatches;
   public VirtualMachine.MovePriority movePriority;
   /**
    * Declared as HashMap rather than Map, so callers must supply that concrete type.
    */
   public HashMap<String, GroupInfo> replicationGroupsData;
}
