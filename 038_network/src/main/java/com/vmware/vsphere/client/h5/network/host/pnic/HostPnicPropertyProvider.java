/*
 * Serves physical adapter data for a host as properties in the "pnic" namespace. Five methods
 * fetch a bound data model for the host through the query binding service and pass it to
 * PnicParser or NetworkUtil helpers to build the result. The network hints property instead calls
 * the host's network system directly. The two lookups by device name log an error and return null
 * when no adapter matches. The only state kept between calls is the two services set at
 * construction.
 */
package com.vmware.vsphere.client.h5.network.host.pnic;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vsphere.client.h5.network.host.HostNetworkingService;
import com.vmware.vsphere.client.h5.network.host.pnic.model.EditHostPnicData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.EditHostPnicModel;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicDetailsData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicItem;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicSwitchData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicsWithDetailsModel;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostPnicPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(HostPnicPropertyProvider.class);

   private final QueryBindingService _queryBindingService;

   private final HostNetworkingService _hostNetworkingService;

   public HostPnicPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory,
                                   HostNetworkingService hostNetworkingService) {
      // The binding service is obtained once here and reused by every query method.
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _hostNetworkingService = hostNetworkingService;
   }

   @ModelMetadata(type="HostSystem", propertyNamespace="pnic",
         property="physicalAdapterItems")
   public HostPnicItem[] getPhysicalAdapterItems(ManagedObjectReference hostRef) {
      List<HostPnicItem> pnicItems = new LinkedList<HostPnicItem>();
      // Either the fetched data or its networkInfo may be null; in both cases physicalNics stays
      // null and an empty array is returned.
      HostPnicData pnicData = _queryBindingService.prepare(HostPnicData.class).fetch(hostRef);
      PhysicalNic[] physicalNics = null;
      if (pnicData != null && pnicData.networkInfo != null) {
         physicalNics = pnicData.networkInfo.getPnic();
      }
      if (physicalNics != null) {
         for (PhysicalNic pnic : physicalNics) {
            HostPnicItem item = new HostPnicItem();
            item.device = pnic.device;
            // actualSpeed is set only when the adapter reports a link speed, and configuredSpeed
            // only when both its spec and the spec's link speed exist; otherwise each keeps its
            // default.
            if (pnic.linkSpeed != null) {
               item.actualSpeed = pnic.linkSpeed.speedMb;
            }
            if (pnic.spec != null && pnic.spec.linkSpeed != null) {
               item.configuredSpeed = pnic.spec.linkSpeed.speedMb;
            }
            item.mac = pnic.mac;
            item.dpuId = pnic.dpuId;
            item.wakeOnLanSupported = pnic.wakeOnLanSupported;
            // networkInfo cannot be null here, because physicalNics is only filled when
            // networkInfo is present.
            item.virtualSwitch = PnicParser.getVirtualSwitch(pnic, pnicData.networkInfo);
            item.networkHint = PnicParser.getNetworkHint(pnic.device,
                  pnicData.networkInfo.ipV6Enabled, pnicData.networkHints);
            // The SR-IOV entry is matched to the adapter by its PCI address and may be absent.
            SriovInfo pnicSriovInfo = NetworkUtil.getSriovByPnic(pnic.pci, pnicData.sriovInfo);
            item.sriovInfo = PnicParser.assignSriovInfoItem(pnicSriovInfo, false);
            pnicItems.add(item);
         }
         // The sort returns a list that replaces the collected one, so the reassignment is
         // required.
         pnicItems = PnicParser.sortPnicsByDeviceNumerically(pnicItems);
      }
      // Sizing the array to the list means an empty list yields a zero-length array, not null.
      return pnicItems.toArray(new HostPnicItem[pnicItems.size()]);
   }

   @ModelMetadata(type="HostSystem", propertyNamespace="pnic",
         property="physicalAdapterItemDetails")
   public HostPnicDetailsItem getPhysicalAdapterItemDetails(ManagedObjectReference hostRef,
                                                            String device) {

      HostPnicDetailsData pnicDetailsData = _queryBindingService.prepare(HostPnicDetailsData.class)
            .fetch(hostRef);

      // The fetched details are used without a null check, so a missing result fails here instead
      // of being logged.
      PhysicalNic pnic = NetworkUtil.getPnicByName(device, pnicDetailsData.pnics);
      if (pnic == null) {
         _logger.error(String.format("No physical adapter with key '%s' found in host '%s'",
               device, hostRef.toString()));
         return null;
      }

      return PnicParser.createHostPnicDetailsItem(pnic, pnicDetailsData);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "pnic",
                  property = "unclaimedPhysicalAdapters")
   public HostPnicsWithDetailsModel getUnclaimedPhysicalAdapters(ManagedObjectReference hostRef) {
      HostPnicSwitchData pnicSwitchData =
            _queryBindingService.prepare(HostPnicSwitchData.class).fetch(hostRef);
      return PnicParser.getUnclaimedPhysicalAdaptersWithDetails(pnicSwitchData);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "pnic",
                  property = "physicalAdaptersWithDetails")
   public HostPnicsWithDetailsModel getPhysicalAdaptersWithDetails(ManagedObjectReference hostRef,
                                                                   String vSwitchName) {
      HostPnicSwitchData pnicSwitchData =
            _queryBindingService.prepare(HostPnicSwitchData.class).fetch(hostRef);
      VirtualSwitch virtualSwitch = NetworkUtil.getVswitchByName(vSwitchName,
            pnicSwitchData.vSwitches);
      // Returns null when the named switch is missing or has no policy or NIC teaming section; the
      // spec itself is assumed present.
      if (virtualSwitch == null || virtualSwitch.spec.policy == null
            || virtualSwitch.spec.policy.nicTeaming == null) {
         return null;
      }
      return PnicParser.getFailOverPnicsWithDetails(pnicSwitchData,
            virtualSwitch.spec.policy.nicTeaming.nicOrder, virtualSwitch);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "pnic",
                  property = "editPhysicalAdapterModel")
   public EditHostPnicModel getEditPhysicalAdapterModel(ManagedObjectReference hostRef,
                                                        String device) {
      EditHostPnicData editHostPnicData =
            _queryBindingService.prepare(EditHostPnicData.class).fetch(hostRef);
      PhysicalNic pnic = NetworkUtil.getPnicByName(device, editHostPnicData.pnics);
      if (pnic == null) {
         _logger.error(String.format("No physical adapter with key '%s' found in host '%s'",
               device, hostRef.toString()));
         return null;
      }

      SriovInfo pnicSriovInfo = NetworkUtil.getSriovByPnic(pnic.pci, editHostPnicData.sriovInfo);

      return PnicParser.createEditPnicModel(pnic, pnicSriovInfo);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "pnic", property = "networkHints")
   public PhysicalNic.NetworkHint[] getNetworkHintsProperty(ManagedObjectReference hostRef) {
      // The empty-array default means a missing network system or a failed query returns an empty
      // array instead of null.
      PhysicalNic.NetworkHint[] networkHints = new PhysicalNic.NetworkHint[0];
      try {
         NetworkSystem networkSystem = _hostNetworkingService.getNetworkSystem(hostRef);
         if (networkSystem != null) {
            // No device list is passed, so the query is not narrowed to particular adapters.
            networkHints = networkSystem.queryNetworkHint(null);
         }
      } catch (Exception ex) {
         // Any failure is logged with its stack trace and swallowed, so callers get the empty
         // default.
         _logger.error(ExceptionUtil.getStackTrace(ex));
      }
      return networkHints;
   }
}
