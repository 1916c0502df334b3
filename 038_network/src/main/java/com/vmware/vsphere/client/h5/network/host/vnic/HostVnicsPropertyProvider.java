/*
 * Supplies HostSystem properties in the vnic namespace: the list of virtual NICs with host
 * features, the details of one NIC, and whether a system traffic type is enabled. The first two
 * share fetchHostNetworkInfo, which loads a HostNetworkData binding, and pass the result to
 * VnicParser. The traffic check loads the smaller HostVnicNetStackData binding instead and scans
 * NICs on the default net stack instance.
 */
package com.vmware.vsphere.client.h5.network.host.vnic;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.vnic.impl.VnicParser;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostNetworkData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicFeatures;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicItem;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicNetStackData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicsResult;

import java.util.List;

public class HostVnicsPropertyProvider implements PropertyProviderBean {
   private final QueryBindingService _queryBindingService;

   public HostVnicsPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic",
         property = "virtualAdaptersData")
   public HostVnicsResult getVirtualAdaptersData(ManagedObjectReference hostRef) {
      HostVnicsResult vnicsResult = new HostVnicsResult();
      HostNetworkData hostNetworkData = fetchHostNetworkInfo(hostRef);
      if (hostNetworkData != null) {
         // Parse and set the items
         List<HostVnicItem> vnics = VnicParser.parse(hostNetworkData);
         // The parser returns a list, which is copied into the array field of the result.
         vnicsResult.items = vnics.toArray(new HostVnicItem[vnics.size()]);

         // Set the features
         vnicsResult.hostFeatures = hostNetworkData.hostVnicSupportedFeatures;
         vnicsResult.isVsanWitnessTrafficSupported = VnicParser
               .isVsanWitnessTrafficSupported(hostNetworkData.vnicManagerInfo);

      } else {
         // Set empty fields
         vnicsResult.items = new HostVnicItem[0];
         vnicsResult.hostFeatures = new HostVnicFeatures();
         vnicsResult.isVsanWitnessTrafficSupported = false;
      }

      return vnicsResult;
   }

   /**
    * Returns null when the host data or its network info is missing; otherwise it finds the NIC
    * whose device matches and parses its details.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic",
         property = "virtualAdapterDetailsData")
   public HostNetworkDetailsData getVirtualAdapterDetailsData(ManagedObjectReference hostRef,
         String device) {

      HostNetworkData hostNetworkData = fetchHostNetworkInfo(hostRef);
      if (hostNetworkData == null || hostNetworkData.networkInfo == null) {
         return null;
      }
      VirtualNic virtualNic = VnicUtils.getVnicByDevice(hostNetworkData.networkInfo.vnic, device);

      return VnicParser.parseVnicDetails(hostNetworkData, virtualNic);
   }

   /**
    * systemTrafficName must be the name of the vmotion or vSphereProvisioning system stack key.
    * Once the data has loaded, any other value throws IllegalArgumentException.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic",
         property = "isSystemTrafficEnabled")
   public boolean getIsSystemTrafficEnabled(ManagedObjectReference hostRef,
         String systemTrafficName) {
      HostVnicNetStackData hostVnicNetStackData =
            _queryBindingService.prepare(HostVnicNetStackData.class).fetch(hostRef);

      // Missing data returns false before the traffic name is examined.
      if (hostVnicNetStackData == null || hostVnicNetStackData.vnics == null
            || hostVnicNetStackData.vnicManagerInfo == null) {
         return false;
      }

      // Maps the stack key name to its NIC type; for example, "vmotion" becomes NicType.vmotion.
      VirtualNicManager.NicType systemTraffic = null;
      if (systemTrafficName.equals(NetStackInstance.SystemStackKey.vmotion.name())) {
         systemTraffic = VirtualNicManager.NicType.vmotion;
      } else if (systemTrafficName.equals(NetStackInstance.SystemStackKey.vSphereProvisioning.name())) {
         systemTraffic = VirtualNicManager.NicType.vSphereProvisioning;
      } else {
         throw new IllegalArgumentException(
               String.format("The provided system traffic '%s' is neither 'vmotion' nor 'vSphereProvisioning'.",
               systemTrafficName));
      }

      // Returns true as soon as one NIC on the default net stack instance has the traffic enabled
      // in the manager's net config; NICs on other stacks are ignored.
      for (VirtualNic vnic : hostVnicNetStackData.vnics) {
         if (VnicUtils.isDefaultNetStackInstance(vnic.spec.netStackInstanceKey)) {
            if (VnicUtils.isTrafficEnabled(vnic.key, systemTraffic,
                  hostVnicNetStackData.vnicManagerInfo.netConfig)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The shared fetch of the full HostNetworkData binding; both callers check its result for null.
    */
   private HostNetworkData fetchHostNetworkInfo(ManagedObjectReference hostRef) {
      return _queryBindingService.prepare(HostNetworkData.class).fetch(hostRef);
   }
}
