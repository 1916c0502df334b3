package com.vmware.vsphere.client.h5.host.hardware.ciminfo.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HostCimData;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.HostHardwareHealthData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * PropertyProvider implementation for retrieving a list of
 * {@link HostCimData} objects describing the hardware elements, with "HostSystem/hardwareHealthStatus" property name.
 * Retrieves the requested data from the sensors list, wraps it up in a {@link HostCimData}
 * object and returns it.
 */
public final class HostHardwareHealthPropertyProvider {

   /**
    * Used to fetch HostHardwareHealthData for all requested hosts in a single query.
    */
   private final QueryBindingService _queryBindingService;

   public HostHardwareHealthPropertyProvider(QueryBindingService queryBindingService) {
      this._queryBindingService = queryBindingService;
   }

   /**
    * Retrieves the hardware status of each element of the host for the corresponding
    * given input host refs.
    * 
    * @param hosts Input host refs
    * @return List state of each element of the given input hosts.
    */
   @PropertyProvider("HostSystem/hardwareHealthStatus")
   @SuppressWarnings("unchecked")
   public List<HostCimData> getHardwareHealthStatus(Collection<ManagedObjectReference> hosts) {

      // Create a list with the CIM Data for each input object.
      List<HostCimData> result = new ArrayList<HostCimData>(hosts.size());

      // The result gets one entry per fetched item, so its size and order follow this result set
      // rather than the input collection.
      Collection<HostHardwareHealthData> resultSet = _queryBindingService
            .prepare(HostHardwareHealthData.class).fetch(hosts);

      // Each fetched item is converted on its own; no merging across hosts happens here.
      for (HostHardwareHealthData hostHardwareHealthData : resultSet) {
         // Prepare and add a HostCimData object containing all the retrieved sensor
         // information into the result list.
         result.add(HostHardwareHealthUtil.createHostCimData(hostHardwareHealthData));
      }

      return result;
   }
}
