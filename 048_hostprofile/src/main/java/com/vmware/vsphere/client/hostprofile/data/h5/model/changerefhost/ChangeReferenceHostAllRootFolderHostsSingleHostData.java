package com.vmware.vsphere.client.hostprofile.data.h5.model.changerefhost;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.Version;

/**
 * Data holder class that holds information for a single host under the root folder.
 */
@QueryBinding("HostSystem")
public class ChangeReferenceHostAllRootFolderHostsSingleHostData extends IdentifiableQueryBinding {

   private static final String HOST_VERSION_4_0 = "4.0.0";

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/primaryIconId")
   public String iconId;

   /**
    * Transient: used only to decide compatibility, and left out of Java serialization.
    */
   @Property("HostSystem/config/product/version")
   private transient String hostVersion;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   /**
    * Returns true if the host version is 4.0.0 or greater.
    */
   public boolean isHostVersionCompatible() {
      // Both strings go through Version, so Version.compareTo does the comparison instead of
      // String ordering.
      Version currentHostVersion = new Version(hostVersion);
      Version version40 = new Version(HOST_VERSION_4_0);
      // The ">= 0" test means a host at exactly 4.0.0 counts as compatible.
      return currentHostVersion.compareTo(version40) >= 0;
   }

   /**
    * Helper method for retrieving the host MOR
    */
   public ManagedObjectReference getHostMor() {
      // Returns the inherited provider cast to a reference; the cast assumes the provider is a
      // host reference.
      return (ManagedObjectReference) this.provider;
   }
}
