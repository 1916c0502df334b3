package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification of a new folder: its name (a unique default name when empty), its parent (a
 * folder, or a datacenter) and, under a datacenter, which of its root folders holds it
 * ("VirtualMachineFolder", "HostFolder", "NetworkFolder" or "DatastoreFolder").
 */
@data
public class FolderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;

   public ManagedObjectReference parent;

   public String folderType;
}
