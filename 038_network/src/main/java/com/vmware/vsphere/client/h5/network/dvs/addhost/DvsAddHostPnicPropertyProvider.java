/*
 * Serves two properties on distributed switch objects under the "dvsAddHost" namespace: physical
 * NIC data per host, and the switch's uplink data. getHostPnicData fetches the NIC model of each
 * requested host. For member hosts it also reads the switch's uplink ports and uplink data. It
 * then checks the switch's DPU data for network offload and, only when offload is on, asks the
 * switch manager which NICs on those hosts are compatible. All of this goes to
 * DvsAddHostPnicParser.parseHostPnics. The constructor injects the fields, which are only read
 * afterwards.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.h5.network.backend.DistributedVirtualSwitchManagerFactory;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostPnicHostData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddHostUplinkData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsDpuData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostPnicModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostsSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkOffloadUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvsAddHostPnicPropertyProvider implements PropertyProviderBean {

   /**
    * Used only to warn when the uplink port query fails.
    */
   private static final Log _logger = LogFactory.getLog(DvsAddHostPnicPropertyProvider.class);

   private final QueryBindingService _queryBindingService;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   private final DistributedVirtualSwitchManagerFactory _dvsManagerFactory;

   public DvsAddHostPnicPropertyProvider(QueryBindingService queryBindingService, QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder, DistributedVirtualSwitchManagerFactory dvsManagerFactory) {
      this._queryBindingService = queryBindingService;
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
      this._dvsManagerFactory = dvsManagerFactory;
   }

   @ModelMetadata(
           type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch",},
           propertyNamespace = "dvsAddHost",
           property = "hostPnicData")
   public DvsAddManageHostPnicHostData[] getHostPnicData(ManagedObjectReference dvsRef, DvsHostsSpec dvshostsSpec) {
      // All hosts in dvshostsSpec.hosts are fetched in one batch, giving one NIC model per host
      // reference.
      Collection<DvsHostPnicModel> dvsHostPnicModels = _queryBindingService.prepare(DvsHostPnicModel.class)
         .fetch(Arrays.asList(dvshostsSpec.hosts));

      // For member hosts we get the uplink ports and uplink data of the switch
      DistributedVirtualPort[] ports = null;
      // For hosts that are not yet members, ports and uplink data stay null; the parser gets
      // areMemberHosts to tell the two cases apart.
      DvsAddHostUplinkData dvsAddHostUplinkData = null;
      if (dvshostsSpec.areMemberHosts == true) {
         // The criteria limit the "ports" property query to uplink ports, so non-uplink ports
         // never reach the parser.
         PortCriteria portCriteria = new PortCriteria();
         portCriteria.uplinkPort = true;
         try {
            // A failed port query is logged as a warning and not rethrown, so ports stays null
            // and parsing goes on without them.
            ports = (DistributedVirtualPort[]) NetworkUtil.requestPropertyWithParam(this._queryExecutor, this._querySpecBuilder, dvsRef, "ports", portCriteria);
         } catch (Exception exc) {
            _logger.warn("Unable to retrieve uplink ports: " + exc.getLocalizedMessage(), exc);
         }

         // Uplink data is fetched even when the port query above has failed.
         dvsAddHostUplinkData = this._queryBindingService.prepare(DvsAddHostUplinkData.class)
                 .fetch(dvsRef);
      }

      // DPU data is read whether or not the hosts are members, because offload support belongs to
      // the switch, not to the hosts.
      DvsDpuData dvsDpuData = this._queryBindingService.prepare(DvsDpuData.class).fetch(dvsRef);
      boolean isNetworkOffloadEnabled = NetworkOffloadUtil.isNetworkOffloadEnabled(
              dvsDpuData.dpuCapability, dvsDpuData.networkOffloadSpecId);
      // Stays null when offload is disabled, so the compatibility call to the switch manager is
      // skipped entirely.
      DistributedVirtualSwitchManager.PhysicalNicsList[] compatibleHostPnics = null;
      if (isNetworkOffloadEnabled) {
         // The manager is chosen by the server GUID of the switch reference, so the query goes to
         // the server that owns this switch.
         DistributedVirtualSwitchManager manager = this._dvsManagerFactory.getDistributedVirtualSwitchManager(dvsRef.getServerGuid());
         compatibleHostPnics = manager.queryCompatibleVmnicsFromHosts(dvshostsSpec.hosts, dvsRef);
      }

      return DvsAddHostPnicParser.parseHostPnics(
              dvsHostPnicModels,
              compatibleHostPnics,
              ports,
              dvsAddHostUplinkData,
              dvshostsSpec.areMemberHosts,
              isNetworkOffloadEnabled);
   }

   /**
    * A plain fetch of the same uplink data model that getHostPnicData loads for member hosts.
    */
   @ModelMetadata(type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch",},
           propertyNamespace = "dvsAddHost",
           property = "uplinkData")
   public DvsAddHostUplinkData getDvsUplinkData(ManagedObjectReference dvsRef) {
      return this._queryBindingService.prepare(DvsAddHostUplinkData.class)
              .fetch(dvsRef);
   }
}
