/*
 * Serves three HostSystem properties in the vnic namespace to the UI through @ModelMetadata
 * methods. Two of them fetch HostNetworkData through fetchHostNetworkInfo and hand it to
 * VnicParser: one returns the adapter list with host feature flags, the other the details of one
 * adapter chosen by device name. The third fetches HostVnicNetStackData and reports whether any
 * adapter on the default TCP/IP stack has vmotion or vSphereProvisioning traffic selected. Every
 * call issues its own fetch through the shared query binding service.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostNetworkData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicFeatures;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicItem;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicNetStackData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicsResult;

import java.util.List;

/**
 * Gets vnic properties for the UI.
 */
public class HostVnicsPropertyProvider implements PropertyProviderBean {

   /**
    * Obtained once from the factory in the constructor and reused by every property method.
    */
   private final QueryBindingService _queryBindingService;

   public HostVnicsPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Always returns a filled result: when the host data cannot be fetched, it holds an empty item
    * array, default features and every traffic flag false, so callers need no null checks.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "virtualAdaptersData")
   public HostVnicsResult getVirtualAdaptersData(ManagedObjectReference hostRef) {
      HostVnicsResult vnicsResult = new HostVnicsResult();

      HostNetworkData hostNetworkData = fetchHostNetworkInfo(hostRef);

      if (hostNetworkData != null) {

         List<HostVnicItem> vnics = VnicParser.parse(hostNetworkData);
         vnicsResult.items = vnics.toArray(new HostVnicItem[vnics.size()]);
         vnicsResult.hostFeatures = hostNetworkData.hostVnicSupportedFeatures;
         // The four traffic support flags are all derived from the same vnicManagerInfo, not from
         // host capability fields.
         vnicsResult.isVsanWitnessTrafficSupported = VnicParser
               .isVsanWitnessTrafficSupported(hostNetworkData.vnicManagerInfo);
         vnicsResult.isVsphereBackupNfcTrafficSupported = VnicParser
               .isVsphereBackupNfcTrafficSupported(hostNetworkData.vnicManagerInfo);
         vnicsResult.isNvmeTcpTrafficSupported = VnicParser
               .isNvmeTcpTrafficSupported(hostNetworkData.vnicManagerInfo);
         vnicsResult.isNvmeRdmaTrafficSupported = VnicParser
               .isNvmeRdmaTrafficSupported(hostNetworkData.vnicManagerInfo);
      } else {
         vnicsResult.items = new HostVnicItem[0];
         vnicsResult.hostFeatures = new HostVnicFeatures();
         vnicsResult.isVsanWitnessTrafficSupported = false;
         vnicsResult.isVsphereBackupNfcTrafficSupported = false;
         vnicsResult.isNvmeTcpTrafficSupported = false;
         vnicsResult.isNvmeRdmaTrafficSupported = false;
      }

      return vnicsResult;
   }

   /**
    * getVnicByDevice yields null when device is null or no adapter matches it, and that null is
    * still passed to parseVnicDetails.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "vnic", property = "virtualAdapterDetailsData")
   public HostNetworkDetailsData getVirtualAdapterDetailsData(ManagedObjectReference hostRef,
         String device) {
      HostNetworkData hostNetworkData = fetchHostNetworkInfo(hostRef);
      VirtualNic virtualNic;

      if (hostNetworkData != null && hostNetworkData.networkInfo != null) {
         virtualNic = VnicUtils.getVnicByDevice(hostNetworkData.networkInfo.vnic, device);

         return VnicParser.parseVnicDetails(hostNetworkData, virtualNic);
      } else {
         // Null is returned only when the host data or its networkInfo is missing.
         return null;
      }
   }

   /**
    * systemTrafficName must equal the enum constant name vmotion or vSphereProvisioning. With
    * systemTrafficName "vmotion", the check looks for any default-stack adapter selected for
    * vmotion traffic.
    */
   @ModelMetadata(type = "HostSystem", property = "isSystemTrafficEnabled", propertyNamespace = "vnic")
   public boolean getIsSystemTrafficEnabled(ManagedObjectReference hostRef,
         String systemTrafficName) {
      HostVnicNetStackData hostVnicNetStackData = _queryBindingService
            .prepare(HostVnicNetStackData.class)
            .fetch(hostRef);

      // Missing data returns false before the name is checked, so an unsupported name is not
      // rejected in that case.
      if ((hostVnicNetStackData == null)
            || (hostVnicNetStackData.vnics == null)
            || (hostVnicNetStackData.vnicManagerInfo == null)) {
         return false;
      }

      VirtualNicManager.NicType nicType;
      if (systemTrafficName.equals(NetStackInstance.SystemStackKey.vmotion.name())) {
         nicType = VirtualNicManager.NicType.vmotion;
      } else if (systemTrafficName.equals(NetStackInstance.SystemStackKey.vSphereProvisioning.name())) {
         nicType = VirtualNicManager.NicType.vSphereProvisioning;
      } else {
         // Any other name, for example defaultTcpipStack, is rejected when data was fetched.
         throw new IllegalArgumentException(String.format(
               "The provided system traffic '%s' " + "is neither 'vmotion' nor 'vSphereProvisioning'.",
               systemTrafficName));
      }

      // Only adapters on the default stack (key null or defaultTcpipStack) count. An adapter on a
      // dedicated stack with the same traffic selected does not make this return true.
      for (VirtualNic vnic : hostVnicNetStackData.vnics) {
         if (VnicUtils.isDefaultNetStackInstance(vnic.spec.netStackInstanceKey)) {
            // isTrafficEnabled compares the adapter key with the text after the first dot of each
            // selected entry of a matching nic type, so the entry "vmotion.K" matches key K.
            if (VnicUtils.isTrafficEnabled(vnic.key, nicType,
                  hostVnicNetStackData.vnicManagerInfo.netConfig)) {
               return true;
            }
         }
      }

      return false;

   }

   /**
    * Each property call fetches HostNetworkData anew; nothing is cached between calls.
    */
   private HostNetworkData fetchHostNetworkInfo(ManagedObjectReference hostRef) {
      return _queryBindingService.prepare(HostNetworkData.class).fetch(hostRef);
   }

}
