package com.vmware.vsphere.client.hostprofile.data.h5.model.changerefhost;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * Base data holder class that is responsible for enforcing selection
 * of only host, which are 4.0 or later.
 */
@QueryBinding("Folder")
public class ChangeReferenceHostAllRootFolderHostsData {

   /**
    * Filled by one nested HostSystem query per host under the folder. Transient, so Java
    * serialization leaves it out.
    */
   @Relationship("Folder/host")
   @NestedQueryBinding
   private transient ChangeReferenceHostAllRootFolderHostsSingleHostData[] allHostsData;
   
   /**
    * Returns the hostData items that represent a host with version is 4.0 or greater.
    */
   public List<ChangeReferenceHostAllRootFolderHostsSingleHostData> getAvailableHosts() {
      List<ChangeReferenceHostAllRootFolderHostsSingleHostData> availableHosts = 
         new ArrayList<ChangeReferenceHostAllRootFolderHostsSingleHostData>();
      // Keeps the array order and drops hosts below 4.0.0. The list is empty when no host
      // qualifies.
      if (allHostsData == null) {
         return availableHosts;
      }
      for (ChangeReferenceHostAllRootFolderHostsSingleHostData data : allHostsData) {
         if (data.isHostVersionCompatible()) {
            availableHosts.add(data);
         }
      }
      return availableHosts;
   }
}
