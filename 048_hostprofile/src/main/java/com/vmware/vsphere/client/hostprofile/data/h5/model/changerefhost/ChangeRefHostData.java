package com.vmware.vsphere.client.hostprofile.data.h5.model.changerefhost;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holder class for fetching different pieces of information for the 
 * Change Reference Host wizard.
 * For instance, each wizard invocation must be associated with a single 
 * host profile, hence the need of specific host profile related data.
 */
@QueryBinding("HostProfile")
public class ChangeRefHostData {

   @Property("HostProfile/name")
   public String hostProfileName;

   /**
    * Reference to the host; its display name is in referenceHostName below.
    */
   @Property("HostProfile/referenceHost")
   public ManagedObjectReference referenceHost;

   @Property("HostProfile/rootFolder")
   public ManagedObjectReference rootFolder;

   /**
    * Follows the referenceHost relationship to the HostSystem, so this is the host's name, not a
    * HostProfile property.
    */
   @Relationship("HostProfile/referenceHost")
   @Property("HostSystem/name")
   public String referenceHostName;
}
