/*
 * Defaults for editing a scheduled VM creation task; both maps are declared as HashMap, so callers
 * must supply that concrete type, keyed by strings.
 */
package com.vmware.vsphere.client.h5.vm.model.provisioning;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.HashMap;

@Dto
public class VmCreateScheduledTaskEditDefaultsData {
    public ManagedObjectReference computeResource;
    public HashMap<String, ManagedObjectReference> datastoreRefs;
    public HashMap<String, GroupInfo> replicationGroupsData;
    public String guestOsId;
    public String name;
}
