/*
 * Plain holder pairing a vSphere Capability with a vsanMaxSupported flag.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.vim.binding.vim.Capability;

public class VcCapability {
   public Capability capability;
   public Boolean vsanMaxSupported;
}
