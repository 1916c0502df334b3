/*
 * Wraps vSphere host networking calls: adding, updating and removing virtual NICs through a host
 * NetworkSystem, and turning a NIC on or off for a service through VirtualNicManager or, for vSAN,
 * through VsanSystem. Each method first resolves a managed object reference with
 * ManagedObjectUtil. The NIC methods return a ClientFutureImpl that the remote call completes; an
 * exception raised while resolving or issuing the call is logged and stored in that future instead
 * of being thrown. The vSAN path reads the current config, rebuilds its port list with
 * applyVsanSettings, and submits the result as an update task.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VsanSystem;
import com.vmware.vim.binding.vim.vsan.host.ConfigInfo;
import com.vmware.vim.binding.vim.vsan.host.ConfigInfo.NetworkInfo;
import com.vmware.vim.binding.vim.vsan.host.ConfigInfo.NetworkInfo.PortConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostNetworkUtil {

   private static final Log _logger = LogFactory.getLog(HostNetworkUtil.class);

   /**
    * The boolean chooses addServiceConsoleVirtualNic over addVirtualNic; both get the same
    * specification and the returned future, which the remote call later completes.
    */
   public static ClientFutureImpl<String> addVirtualNetworkAdapter(
         ManagedObjectReference networkSystemReference,
         VirtualNic.Specification vnicSpec,
         Boolean isServiceConsole) {

      ClientFutureImpl<String> future = new ClientFutureImpl<String>();

      try {
         NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
               .getManagedObject(networkSystemReference);

         if (isServiceConsole) {
            networkSystem.addServiceConsoleVirtualNic("", vnicSpec, future);
         } else {
            networkSystem.addVirtualNic("", vnicSpec, future);
         }

      } catch (Exception exception) {
         _logger.warn("Unable to add new virtual network adapter.", exception);
         // Failures while resolving the NetworkSystem or starting the call end up in the future,
         // so callers handle errors through it rather than through a thrown exception.
         future.setException(exception);
      }

      return future;
   }

   public static ClientFutureImpl<Void> updateVirtualNetworkAdater(
         ManagedObjectReference networkSystemReference,
         VirtualNic.Specification vnicSpec, String virtualNetworkAdapterName) {

      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();

      try {
         NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
               .getManagedObject(networkSystemReference);
         networkSystem.updateVirtualNic(virtualNetworkAdapterName, vnicSpec,
               future);
      } catch (Exception exception) {
         _logger.warn("Unable to update virtual network adapter.", exception);
         future.setException(exception);
      }

      return future;
   }

   public static ClientFutureImpl<Void> removeVirtualNetworkAdater(
         ManagedObjectReference networkSystemReference,
         String virtualNetworkAdapterName) {
      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      try {
         NetworkSystem networkSystem = (NetworkSystem) ManagedObjectUtil
               .getManagedObject(networkSystemReference);
         networkSystem.removeVirtualNic(virtualNetworkAdapterName, future);
      } catch (Exception exception) {
         _logger.warn("Unable to remove virtual network adapter.", exception);
         future.setException(exception);
      }
      return future;
   }

   /**
    * Toggles one adapter for one service type by calling selectVnic or deselectVnic on the
    * VirtualNicManager with the type's string form.
    */
   public static ClientFutureImpl<Void> setVirtualNicService(ManagedObjectReference virtualNicManagerReference, 
         VirtualNicManager.NicType nicType, String virtualNetworkAdapterName, Boolean enable) {
      ClientFutureImpl<Void> future = new ClientFutureImpl<Void>();
      try {
         // A vsan type is only logged here; the select or deselect call below still runs for it.
         if (nicType == VirtualNicManager.NicType.vsan) {
            _logger.warn("Enabling/disabling vsan is done through the VsanSystem object");
         }
         VirtualNicManager vnicManager = (VirtualNicManager) ManagedObjectUtil
               .getManagedObject(virtualNicManagerReference);
         if (enable) {
            vnicManager.selectVnic(nicType.toString(), virtualNetworkAdapterName, future);
         } else {
            vnicManager.deselectVnic(nicType.toString(), virtualNetworkAdapterName, future);
         }
      } catch (Exception exception) {
         _logger.warn("Unable to toggle vmkernel for service: " + nicType.toString(), exception);
         future.setException(exception);
      }
      return future;
   }

   /**
    * Performs an update of the VsanSystem config and returns a mor for the task,
    * or null if the update could not be started.
    */
   public static ManagedObjectReference setVirtualNicVsanService(ManagedObjectReference vsanSystemReference, 
         String virtualNetworkAdapterName, Boolean enable) {
      // Stays null when any step throws; the exception is only logged, so a null return is the
      // caller's only failure signal.
      ManagedObjectReference taskReference = null;
      try {
         Collection<String> emptyList = Collections.emptyList();
         Collection<String> device = Collections.singleton(virtualNetworkAdapterName);
         VsanSystem vsanSystem = (VsanSystem) ManagedObjectUtil
               .getManagedObject(vsanSystemReference);
         ConfigInfo currentConfigInfo = vsanSystem.getConfig();
         ConfigInfo newConfigInfo;
         // Enabling passes the adapter as the enabled set and disabling passes it as the disabled
         // set, so only this adapter's port entry changes.
         if (enable) {
            newConfigInfo = applyVsanSettings(currentConfigInfo, emptyList, device);
         } else {
            newConfigInfo = applyVsanSettings(currentConfigInfo, device, emptyList);
         }
         taskReference = vsanSystem.update(newConfigInfo);
      } catch (Exception exception) {
         _logger.warn("Unable to toggle vmkernel for vsan.", exception);
      }
      return taskReference;
   }

   /**
    * Builds a fresh vSAN config whose port list is the current ports minus disabled devices, plus
    * enabled devices that are not already present. Example: current ports vmk0, vmk1 with disabled
    * {vmk1} and enabled {vmk0, vmk2} gives vmk0, then vmk2. An adapter in both sets that already
    * has a port is removed; one in both sets that has no port is added.
    */
   public static ConfigInfo applyVsanSettings(ConfigInfo vsanConfig,
         Collection<String> disabledAdapters,
         Collection<String> enabledAdapters) {
      Set<String> disabledAdaptersSet = new HashSet<String>();
      Set<String> enabledAdaptersSet = new HashSet<String>();
      if (disabledAdapters != null) {
         disabledAdaptersSet.addAll(disabledAdapters);
      }
      if (enabledAdapters != null) {
         enabledAdaptersSet.addAll(enabledAdapters);
      }
      List<PortConfig> current = new ArrayList<PortConfig>();
      // A null config, null network info, or null or empty port array all start from an empty
      // list, so the result then holds only the enabled adapters.
      if (vsanConfig != null && vsanConfig.networkInfo != null
            && !ArrayUtil.isNullOrEmpty(vsanConfig.networkInfo.port)) {
         for (PortConfig portConfig : vsanConfig.networkInfo.port) {
            current.add(portConfig);
         }
      }
      PortConfig portConfig = null;
      Iterator<PortConfig> portConfigIterator = current.iterator();
      // Existing ports are dropped when disabled, and enabled devices already present are removed
      // from the enabled set so they are not added twice.
      while(portConfigIterator.hasNext()) {
         portConfig = portConfigIterator.next();
         if (disabledAdaptersSet.contains(portConfig.device)) {
            portConfigIterator.remove();            
         }
         if (enabledAdaptersSet.contains(portConfig.device)) {
            enabledAdaptersSet.remove(portConfig.device);
         }
      }

      // New entries carry only the device name and follow HashSet iteration order, after the kept
      // existing ports.
      for (String adapter : enabledAdaptersSet) {
         portConfig = new PortConfig();
         portConfig.device = adapter;
         current.add(portConfig);
      }

      // Only networkInfo is filled in; no other field of the current config is copied into the
      // result.
      ConfigInfo newVsanConfig = new ConfigInfo();
      newVsanConfig.networkInfo = new NetworkInfo();
      newVsanConfig.networkInfo.port = current.toArray(new PortConfig[current
            .size()]);
      return newVsanConfig;
   }
}
