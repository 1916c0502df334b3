/*
 * Holds the data of one portgroup being imported: its original and proposed names, its VLAN and
 * PVLAN settings, port binding, uplink and auto-expand flags, and status flags. It also carries
 * the raw portgroup bytes.
 */
package com.vmware.vsphere.client.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Helper DataObject class for storing the data of a portgroup import.
 * It does not map to VMOMI objects.
 */
@data
public class DvsImportPortgroupSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String annotation;

   /**
    * These three flags are boxed Booleans, so each can also be null when unset.
    */
   public Boolean noPortgroups;
   public Boolean tooManyPortgroups;
   public Boolean nameAlreadyExists;

   public String portgroupName;
   public String newPortgroupName;

   public VmwareDistributedVirtualSwitch.VlanSpec vlanSpec;

   public Integer pvlanPrimaryId;
   public String pvlanPortType;

   public Boolean isUplink;
   public DistributedVirtualPortgroup.PortgroupType portBinding;
   public Boolean autoExpand;

   /**
    * portgroupBlob is the only field marked optional.
    */
   @optional
   public byte[] portgroupBlob;

}
