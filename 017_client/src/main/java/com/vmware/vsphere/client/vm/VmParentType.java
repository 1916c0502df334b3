package com.vmware.vsphere.client.vm;

/**
 *  Used in VM creation specs (CreateVm, CreateVmRegistration)
 */
public enum VmParentType {
   /**
    * Lowercase names; valueOf needs the exact case, so "Folder" throws IllegalArgumentException.
    */
   folder,
   vapp
}
