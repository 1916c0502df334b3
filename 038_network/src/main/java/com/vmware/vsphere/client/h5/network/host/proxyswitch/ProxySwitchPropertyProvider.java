/*
 * Builds the proxy-switch uplink data for a host. It fetches the host's physical adapter and
 * switch data, and it fetches uplink portgroup data only when the spec names a distributed switch
 * reference. It then passes both to ProxySwitchParser with the spec's proxy switch key and the
 * host's unclaimed network-offload-compatible adapters.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.host.pnic.PnicParser;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicSwitchData;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.DvsUplinkPortgroupData;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.ProxySwitchUplinkData;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.spec.ProxySwitchInfoSpec;

public class ProxySwitchPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public ProxySwitchPropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   @ModelMetadata(type="HostSystem",
         propertyNamespace = "proxyswitch",
         property = "getProxySwitchUplinkData" )

   public ProxySwitchUplinkData getProxySwitchUplinkData(
         ManagedObjectReference hostMor,
         ProxySwitchInfoSpec proxySwitchInfoSpec) {

      // Fetched by the host reference; this one result feeds both the parser and the
      // unclaimed-adapter lookup below.
      HostPnicSwitchData hostPnicSwitchData =
            (HostPnicSwitchData) _queryBindingService
                  .prepare(HostPnicSwitchData.class)
                  .fetch(hostMor);

      DvsUplinkPortgroupData dvpgData = null;
      // With no dvsRef, the parser receives a null portgroup argument rather than an empty object.
      if (proxySwitchInfoSpec.dvsRef != null) {
         dvpgData =
               (DvsUplinkPortgroupData) _queryBindingService
                     .prepare(DvsUplinkPortgroupData.class)
                     .fetch(proxySwitchInfoSpec.dvsRef);
      }

      // The unclaimed offload-compatible adapters come from the same host data fetched above, so
      // no second query is made for them.
      return ProxySwitchParser.buildDvsUplinkData(hostPnicSwitchData, dvpgData,
            proxySwitchInfoSpec.proxySwitchKey, PnicParser.getUnclaimedPhysicalAdaptersWithDetails(
                  hostPnicSwitchData).unclaimedNetworkOffloadCompatiblePnics);

   }
}
