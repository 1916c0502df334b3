package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.host.CpuPackage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.util.VmOverridesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * EditEvcConfigData is a query binding data object with all needed properties
 * to edit the evc settings of the cluster using VC data service.
 */
@QueryBinding("ClusterComputeResource")
public class EditEvcConfigData extends EvcConfigData {
   @NestedQueryBinding
   @Relationship("ClusterComputeResource/host")
   public HostNameData[] hosts;

   public EditEvcConfigData() {
   }

   public EVCMode[] getSupportedAmdEvcMode() {
      return getSupportedEvcModeForVendor(CpuPackage.Vendor.amd);
   }

   public EVCMode[] getSupportedIntelEvcMode() {
      return getSupportedEvcModeForVendor(CpuPackage.Vendor.intel);
   }

   /**
    * Keeps modes whose vendor equals the enum name, ignoring case. Modes with a null vendor never
    * match. A null supportedEvcModes gives an empty array, never null.
    */
   private EVCMode[] getSupportedEvcModeForVendor(CpuPackage.Vendor vendor) {
      List<EVCMode> result = new ArrayList<>();
      if (supportedEvcModes != null) {
         for (EVCMode mode : supportedEvcModes) {
            if (vendor.name().equalsIgnoreCase(mode.vendor)) {
               result.add(mode);
            }
         }
      }

      return result.toArray(new EVCMode[0]);
   }

   /**
    * @return true if FT with DRS without EVC is supported for the provider
    * cluster.
    */
   public boolean getFtDrsWithoutEvcSupported() {
      // provider is cast, so it must be a ManagedObjectReference or a ClassCastException is
      // thrown.
      ManagedObjectReference mor = (ManagedObjectReference) provider;
      return VmOverridesUtil.getFtDrsWithoutEvcSupported(mor);
   }
}
