/*
 * Abstract per-host base that loads the host's name, attached profile reference and name,
 * connection state and primary icon id. Subclasses decide where compliance data and the
 * customization flag come from, and the cluster compliance bindings use those subclasses as their
 * nested host entries.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.model.H5HostComplianceData;

/**
 * This class holds the common data for {@link ClusterHostProfileHostData} and {@link ClusterHostProfileHostLegacyData}
 */

public abstract class ClusterHostProfileHostBaseData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/associatedHostProfile")
   public ManagedObjectReference hostProfile;

   @Property("HostSystem/associatedHostProfileName")
   public String hostProfileName;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/primaryIconId")
   public String hostPrimaryIconId;

   /**
    * Casts the binding's provider to a managed object reference: null stays null, and a non-null
    * provider of any other type throws ClassCastException.
    */
   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference)provider;
   }


   /**
    * Each subclass returns the compliance result read from its own version-specific property.
    */
   public abstract H5HostComplianceData getH5HostComplianceData();

   /**
    * Each subclass decides this flag from its own source: one from answer-file validation state,
    * the other from a stored boolean.
    */
   public abstract boolean getCustomizationRequired();
}
