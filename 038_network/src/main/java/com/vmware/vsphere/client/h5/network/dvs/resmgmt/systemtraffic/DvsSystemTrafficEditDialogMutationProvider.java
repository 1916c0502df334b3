/*
 * Turns the edited values from the system traffic dialog into a switch reconfiguration and submits
 * it through the mutation service. One infrastructure traffic resource entry is built from the
 * request's key, share level and value, reservation and limit. It is wrapped in a config spec that
 * also carries the request's config version.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficResource;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficEditDialogData;

public class DvsSystemTrafficEditDialogMutationProvider implements MutationProvider {

   private final MutationService _mutationService;

   public DvsSystemTrafficEditDialogMutationProvider(MutationService mutationService) {
      _mutationService = mutationService;
   }

   public OperationResult apply(ManagedObjectReference dvsRef,
         DvsSystemTrafficEditDialogData request) {
      VmwareDistributedVirtualSwitch.ConfigSpec configSpec =
            new VmwareDistributedVirtualSwitch.ConfigSpec();
      // Copied from the request so the spec names the configuration version the dialog was built
      // from.
      configSpec.configVersion = request.configVersion;

      HostInfrastructureTrafficResource hostInfrastructureTrafficResource =
            new HostInfrastructureTrafficResource();
      hostInfrastructureTrafficResource.key = request.key;
      hostInfrastructureTrafficResource.allocationInfo =
            new HostInfrastructureTrafficResource.ResourceAllocation();
      hostInfrastructureTrafficResource.allocationInfo.shares = new SharesInfo();
      // Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
      // other string. The level text must match the names that the property provider produces.
      hostInfrastructureTrafficResource.allocationInfo.shares.level =
            SharesInfo.Level.valueOf(request.sharesLevel);
      hostInfrastructureTrafficResource.allocationInfo.shares.shares = request.sharesValue;
      hostInfrastructureTrafficResource.allocationInfo.reservation = request.reservation;
      hostInfrastructureTrafficResource.allocationInfo.limit = request.limit;

      // The array holds only the entry for the edited traffic type.
      configSpec.infrastructureTrafficResourceConfig =
            new HostInfrastructureTrafficResource[] { hostInfrastructureTrafficResource };

      return _mutationService.apply(dvsRef, configSpec);
   }

}
