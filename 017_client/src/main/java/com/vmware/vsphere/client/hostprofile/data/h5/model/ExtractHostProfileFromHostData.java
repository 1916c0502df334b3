/*
 * Folder query binding that loads the folder's hosts as nested host bindings. getHostData filters
 * them down to the connected hosts.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("Folder")
public class ExtractHostProfileFromHostData {
   @NestedQueryBinding
   @Relationship("Folder/host")
   public ExtractHostProfileSingleHostData[] hostData;

   /**
    * Returns a new array in source order, and a null hostData gives an empty array. The unfiltered
    * array is still reachable through the public field, so readers that want only connected hosts
    * must call this method.
    */
   public ExtractHostProfileSingleHostData[] getHostData() {
      List<ExtractHostProfileSingleHostData> availableHosts = new ArrayList<ExtractHostProfileSingleHostData>();
      if (hostData != null) {
         for (ExtractHostProfileSingleHostData singleHostData : hostData) {
            if (singleHostData.isHostConnected()) {
               availableHosts.add(singleHostData);
            }
         }
      }

      return availableHosts.toArray(new ExtractHostProfileSingleHostData[0]);
   }
}
