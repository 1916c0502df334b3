package com.vmware.vsphere.client.vm;

import com.vmware.vise.core.model.data;

/**
 * Tells whether a created or registered VM is placed under a folder or under a vApp.
 */
@data
public enum VmParentType {

   // the parent VM is located under folder
   folder,

   // the parent VM is located under vApp
   vapp;
}
