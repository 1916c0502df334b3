package com.vmware.vsphere.client.hostprofile.data.h5.model.delete;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class for fetching different pieces of information for the 
 * Delete Host Profile wizard.
 * For instance, each wizard invocation must be associated with a single 
 * host profile, hence the need of specific host profile related data.
 */
@QueryBinding("HostProfile")
public class DeleteHostProfileData {

   @Property("HostProfile/name")
   public String name;

   @NestedQueryBinding
   @Relationship("HostProfile/host")
   private DeleteHostProfileSingleHostData[] associatedHostsData;

   @NestedQueryBinding
   @Relationship("HostProfile/cluster")
   private DeleteHostProfileSingleClusterData[] associatedClustersData;

   /**
    * Returns a list of DeleteHostProfileCommonData[], which contains
    * the merged data from both associated cluster and host data for
    * the current profile instance.
    */
   public DeleteHostProfileCommonData[] getAssociatedEntities() {
      List<DeleteHostProfileCommonData> commonDataList = new ArrayList<DeleteHostProfileCommonData>();
      // Null relationship arrays are skipped, so a profile with neither gives an empty array,
      // never null.
      if (associatedClustersData != null) {
         // Clusters are added before hosts, which sets the row order of the delete grid.
         for (DeleteHostProfileSingleClusterData clusterSingleData : associatedClustersData) {
            DeleteHostProfileCommonData currentData =
               new DeleteHostProfileCommonData(clusterSingleData.entityName, clusterSingleData.primaryIconId);
            commonDataList.add(currentData);
         }
      }
      if (associatedHostsData != null) {
         for (DeleteHostProfileSingleHostData singleHostData : associatedHostsData) {
            DeleteHostProfileCommonData currentData =
               new DeleteHostProfileCommonData(singleHostData.entityName, singleHostData.primaryIconId);
            commonDataList.add(currentData);
         }
      }
      // The zero-length array only gives the type; toArray allocates one of the right size.
      return commonDataList.toArray(new DeleteHostProfileCommonData[0]);
  }
}
