/*
 * Query model for a host profile that exposes the profile's hosts but hands callers only those
 * reporting a connection. The hosts array is filled through the HostProfile/host relationship, and
 * getAvailableHosts filters it on each call.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("HostProfile")
public class HostProfileEditHostCustomizationsDataModel {
   @Relationship("HostProfile/host")
   @NestedQueryBinding
   public transient EditHostCustomizationsData[] availableHosts;
   
   /**
    * Builds a new array on each call, so changes to the result do not touch availableHosts.
    */
   public EditHostCustomizationsData[] getAvailableHosts() {
      //Filter available hosts, non-connected hosts should be filtered.
      List<EditHostCustomizationsData> connectedHosts = new ArrayList<EditHostCustomizationsData>();
      // An unfilled relationship leaves the field null, and then the method returns an empty array
      // rather than null.
      if (availableHosts != null) {
         for (EditHostCustomizationsData singleHost : availableHosts) {
            // A host is kept only when isHostConnected is true, and hosts keep their original
            // order.
            if (singleHost.isHostConnected()) {
               connectedHosts.add(singleHost);
            }
         }
      }
      
      // A zero-length template array makes toArray allocate an array of exactly the list's size.
      return connectedHosts.toArray(new EditHostCustomizationsData[0]);
   }
}
