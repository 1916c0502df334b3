/*
 * Holds what an import shows about a port group: conflict flags, original and new names, private
 * VLAN and VLAN settings, uplink and binding type, auto-expand, annotation and the raw port group
 * blob.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Model object for dvs portgroup import.
 */
@Dto
public class DvsImportPortgroupSpec {
   /**
    * Import portgroup data.
    */
   public Boolean noPortgroups;
   /**
    * Boxed flags, so each can also be null.
    */
   public Boolean tooManyPortgroups;
   public Boolean nameAlreadyExists;

   public String portgroupName;
   public String newPortgroupName;

   // depends on portgroup's type
   public Integer pvlanPrimaryId;
   public String pvlanPortType;

   /**
    * Import portgroup restore data.
    */
   public VmwareDistributedVirtualSwitch.VlanSpec vlanSpec;
   public Boolean isUplink;
   public DistributedVirtualPortgroup.PortgroupType portBinding;

   public Boolean autoExpand;
   public String annotation;
   /**
    * Marked optional, so the blob may be absent.
    */
   @optional
   public byte[] portgroupBlob;
}
