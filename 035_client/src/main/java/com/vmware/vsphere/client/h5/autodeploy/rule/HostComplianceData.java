package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Information related to a host object, mostly information about the associated objects, i.e. objects related
 * for the rules applied to the hosts.
 */
public class HostComplianceData {
   /**
    * Looks up a localized string in the autodeployservice bundle. It runs on every construction,
    * because the new*Name field initializers call it.
    */
   private static String text(String key) {
      return ResourceUtil.getString("autodeployservice", key, HostComplianceData.class.getClassLoader());
   }

   /**
    * Key for the default of every new*Name field, so an unset recommendation reads as no change.
    */
   private static final String NO_CHANGE_KEY = "hostCompliance.noChange";

   /**
    * Default for the current*Name fields when nothing is associated. The new*Name fields default
    * to the localized no-change text instead.
    */
   public static final String EMPTY = "--";

   /**
    * Whether this host is compliant against its rules. True if this host has no applicable changes.
    * False indicates that there may be items in the various *Name properties that can be remediated
    * to bring this host compliant.
    */
   public Boolean isHostCompliant = true;

   /** The affected host object. */
   public ManagedObjectReference host;

   /** Current associated ImageProfile for the host. */
   public ManagedObjectReference currentImageProfile;

   /** Name of the {@code currentImageProfile} object. */
   public String currentImageProfileName = EMPTY;

   /** Recommended ImageProfile for the host. */
   public ManagedObjectReference newImageProfile;

   /** Name of the {@code newImageProfile} object. */
   public String newImageProfileName = text(NO_CHANGE_KEY);

   /** Current associated HostProfile for the host. (if any) */
   public ManagedObjectReference currentHostProfile;

   /** Name of the {@code currentHostProfile} object. */
   public String currentHostProfileName = EMPTY;

   /** Recommended HostProfile for the host (if any). */
   public ManagedObjectReference newHostProfile;

   /** Name of the {@code newHostProfile} object. */
   public String newHostProfileName = text(NO_CHANGE_KEY);

   /**
    * The vCenter object under which the host is currently associated in AutoDeploy. It is one of the following:
    * ClusterComputeResource, Folder or Datacenter.
    */
   public ManagedObjectReference currentLocation;

   /** Name of the {@code currentLocation} object. */
   public String currentLocationName = EMPTY;

   /** Recommended location for the host. */
   public ManagedObjectReference newLocation;

   /** Name of the {@code newLocation} object. */
   public String newLocationName = text(NO_CHANGE_KEY);

   /** Current associated scripts for the host (if any). */
   public ManagedObjectReference currentScriptBundle;

   /** Name of the {@code currentScriptBundle} object. */
   public String currentScriptBundleName = EMPTY;

   /** Recommended scripts bundle for the host (if any). */
   public ManagedObjectReference newScriptBundle;

   /** Name of the {@code newScriptBundle} object. */
   public String newScriptBundleName = text(NO_CHANGE_KEY);
}
