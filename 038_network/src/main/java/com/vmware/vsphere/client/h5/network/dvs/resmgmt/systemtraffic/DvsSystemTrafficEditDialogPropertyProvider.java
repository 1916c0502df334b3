/*
 * Supplies the values for the dialog that edits one infrastructure traffic type on a distributed
 * switch. It fetches the switch's configuration and statistics through a query binding. It then
 * finds the traffic resource whose key matches the requested one and copies that resource's
 * allocation into the dialog data. It also works out how much bandwidth this traffic type could
 * still reserve, using the physical adapter statistics.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficEditDialogData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficEditDialogQueryBinding;

import org.apache.commons.lang3.ArrayUtils;

public class DvsSystemTrafficEditDialogPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public DvsSystemTrafficEditDialogPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "systemTrafficEditDialogData")
   public DvsSystemTrafficEditDialogData getSystemTrafficDialogData(ManagedObjectReference ref,
         String key) throws IllegalArgumentException {

      // Returned with only default fields when the binding fetch yields null.
      DvsSystemTrafficEditDialogData dialogData = new DvsSystemTrafficEditDialogData();

      if (key == null) {
         throw new IllegalArgumentException("No infrastructure traffic type specified");
      }

      DvsSystemTrafficEditDialogQueryBinding data =
            _queryBindingService.prepare(DvsSystemTrafficEditDialogQueryBinding.class).fetch(ref);

      if (data != null) {

         dialogData.configVersion = data.configVersion;
         dialogData.dvsVersion = data.dvsVersion;

         // A key that matches no resource leaves limit, reservation and shares unset, but the
         // version fields and bandwidth are still filled in.
         HostInfrastructureTrafficResource resource =
               getInfrastructureTrafficResource(data.infrastructureTrafficResource, key);

         if (resource != null && resource.allocationInfo != null) {
            dialogData.limit = resource.allocationInfo.limit;
            dialogData.reservation = resource.allocationInfo.reservation;
            if (resource.allocationInfo.shares != null) {
               // The level is sent as its enum constant name, which the mutation provider parses
               // back with valueOf.
               dialogData.sharesLevel =
                     resource.allocationInfo.shares.level != null
                           ? resource.allocationInfo.shares.level.toString()
                           : null;
               dialogData.sharesValue = resource.allocationInfo.shares.shares;
            }

         }

         if (data.resControlStatistics != null) {
            DvsResControlStatistics resControlStatistics = data.resControlStatistics;
            dialogData.minLinkSpeed = resControlStatistics.minPnicLinkSpeed;
            // Usable capacity is the given percentage of the slowest physical adapter's speed,
            // truncated to int. For example, a ratio of 75 and a speed of 10000 give 7500.
            dialogData.availableBandwidth =
                  (int) ((resControlStatistics.pnicCapacityRatio / 100.0F) * (resControlStatistics.minPnicLinkSpeed));
            // Add this traffic type's own reservation back to the available bandwidth.
            if (dialogData.reservation != null) {
               // The total reserved bandwidth includes this type's own reservation. Adding it here
               // means the subtraction below does not count it against itself. For example, 7500 +
               // 500 - 3000 gives 5000.
               dialogData.availableBandwidth += dialogData.reservation.intValue();
            }

            if (resControlStatistics.reservedInfrastructureTrafficBandwidth > 0) {
               // Clamped so the result is never negative when reservations exceed capacity.
               dialogData.availableBandwidth =
                     Math.max(dialogData.availableBandwidth
                           - resControlStatistics.reservedInfrastructureTrafficBandwidth, 0);
            }
         }
      }

      return dialogData;
   }

   private HostInfrastructureTrafficResource getInfrastructureTrafficResource(
         HostInfrastructureTrafficResource[] resources, String key) {
      // Returns the first resource whose key equals the given key, or null for an empty array or
      // no match. The key must not be null, which the caller checks before calling.
      if (!ArrayUtils.isEmpty(resources)) {
         for (HostInfrastructureTrafficResource resource : resources) {
            if (key.equals(resource.key)) {
               return resource;
            }
         }
      }

      return null;
   }
}
