package com.vmware.vsphere.client.logbundle;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The logs a user selected: those of the vCenter Server targetObjectReference (when
 * vCenterLogsIncluded) and those of the selected hosts, with the manifests of the host bundles and
 * the password that encrypts them.
 */
public class SelectedLogsSpec {
   public ManagedObjectReference targetObjectReference;
   public boolean vCenterLogsIncluded;
   public ManagedObjectReference[] selectedHosts;
   public String selectedManifestString;
   public String encryptPassword;
}
