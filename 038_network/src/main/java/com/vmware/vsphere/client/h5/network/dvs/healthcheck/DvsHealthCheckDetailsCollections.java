/*
 * Carries the lookup maps and the result list shared across parse calls. The parser reads the
 * host-keyed maps to resolve pnic and uplink names and appends its rows to the list returned by
 * the getter, so the list must be set to a mutable list before any add call.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck;

import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckDetailsItemData;

import java.util.List;
import java.util.Map;

public class DvsHealthCheckDetailsCollections {

   /**
    * Maps host name to uplink port key to pnic name, for example host1 -> {10 -> vmnic0}.
    */
   private Map<String, Map<String, String>> hostNamePortKeyPnicMap;
   /**
    * Same shape as the pnic map, but it gives the uplink name for each port key.
    */
   private Map<String, Map<String, String>> hostNamePortKeyUplinkMap;
   /**
    * Output rows, which the parser adds to in place.
    */
   private List<DvsHealthCheckDetailsItemData> dvsHealthCheckDetailsItemDataList;

   public DvsHealthCheckDetailsCollections() {

   }

   public Map<String, Map<String, String>> getHostNamePortKeyPnicMap() {
      return hostNamePortKeyPnicMap;
   }

   public void setHostNamePortKeyPnicMap(Map<String, Map<String, String>> hostNamePortKeyPnicMap) {
      this.hostNamePortKeyPnicMap = hostNamePortKeyPnicMap;
   }

   public Map<String, Map<String, String>> getHostNamePortKeyUplinkMap() {
      return hostNamePortKeyUplinkMap;
   }

   public void setHostNamePortKeyUplinkMap(
         Map<String, Map<String, String>> hostNamePortKeyUplinkMap) {
      this.hostNamePortKeyUplinkMap = hostNamePortKeyUplinkMap;
   }

   public List<DvsHealthCheckDetailsItemData> getDvsHealthCheckDetailsItemDataList() {
      return dvsHealthCheckDetailsItemDataList;
   }

   public void setDvsHealthCheckDetailsItemDataList(
         List<DvsHealthCheckDetailsItemData> dvsHealthCheckDetailsItemDataList) {
      this.dvsHealthCheckDetailsItemDataList = dvsHealthCheckDetailsItemDataList;
   }

}
