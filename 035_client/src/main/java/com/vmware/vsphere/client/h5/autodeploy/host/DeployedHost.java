/*
 * Describes one deployed host as pairs of a managed object reference and its name: for the host,
 * its location, host profile, PXE profile and script bundle.
 */
package com.vmware.vsphere.client.h5.autodeploy.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Describes a deployed host.
 */
public class DeployedHost {
   public ManagedObjectReference host;
   public String hostName;

   public ManagedObjectReference location;
   public String locationName;

   public ManagedObjectReference hostProfile;
   public String hostProfileName;

   public ManagedObjectReference pxeProfile;
   public String pxeProfileName;

   public ManagedObjectReference scriptBundle;
   public String scriptBundleName;
}
