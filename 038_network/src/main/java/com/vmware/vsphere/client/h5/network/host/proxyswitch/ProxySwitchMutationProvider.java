/*
 * Mutation provider that changes which physical NICs back the uplink ports of a host's proxy
 * switch. validate reads the host network config and returns a message when every default-netstack
 * VMkernel adapter sits on that switch's distributed switch. apply builds an edit config carrying
 * a new pnic backing and sends it through the host's NetworkSystem in modify mode. Both find the
 * switch by its key. apply reports an invalid-entity fault when the key is unknown and stores
 * update exceptions in the OperationResult rather than throwing them.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.HostNetworkingService;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.UplinkPortMapping;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.spec.UpdateProxySwitchUplinkMappingSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ProxySwitchMutationProvider implements MutationProvider {

   /**
    * Property paths read from the host through queryExecutor: the proxy switch array for apply,
    * and the whole network info for validate.
    */
   private final static String PROXY_SWITCH_PROPERTY = "config.network.proxySwitch";
   private final static String CONFIG_NETWORK = "config.network";
   private final static String HOST_NAME_PROPERTY = "name";
   private final QueryExecutor queryExecutor;
   private final HostNetworkingService hostNetworkingService;

   public ProxySwitchMutationProvider(QueryExecutor queryExecutor,
         HostNetworkingService hostNetworkingService) {
      this.queryExecutor = queryExecutor;
      this.hostNetworkingService = hostNetworkingService;
   }

   public ValidationResult validate(final ManagedObjectReference host, final UpdateProxySwitchUplinkMappingSpec spec)
         throws Exception {
      Validate.notNull(spec);
      Validate.notNull(spec.proxySwitchKey);
      ValidationResult validationResult = new ValidationResult();

      NetworkInfo networkInfo = (NetworkInfo) queryExecutor.getProperty(host, CONFIG_NETWORK);
      final HostProxySwitch hostProxySwitch = getProxySwitchByKey(spec.proxySwitchKey,
            networkInfo.proxySwitch);
      // Only adapters of the default network stack are checked against the switch.
      VirtualNic[] defaultNetStackVnics = NetworkUtil.getDefaultNetStackVnics(networkInfo);

      // An adapter without a spec or distributed port counts as not on the switch; Iterables.all
      // is true for an empty list, so a host with no default-netstack adapters also gets the
      // message.
      boolean areAllVnicsBelongingToProxySwitch = Iterables.all(Arrays.asList(defaultNetStackVnics),
            new Predicate<VirtualNic>() {
               @Override
               public boolean apply(VirtualNic virtualNic) {
                  return virtualNic.spec != null && virtualNic.spec.distributedVirtualPort != null
                        && hostProxySwitch.dvsUuid.equals(virtualNic.spec.distributedVirtualPort.switchUuid);
               }
            });

      // The host name is queried only when a message is produced; otherwise an empty
      // ValidationResult is returned.
      if (areAllVnicsBelongingToProxySwitch) {
         String hostname = (String) queryExecutor.getProperty(host, HOST_NAME_PROPERTY);

         validationResult.result = NetworkStringUtil.getString(
               "ProxySwitchMutationProvider.error.vmkernelBacking",
               hostProxySwitch.dvsName, hostname);
      }

      return validationResult;
   }

   public OperationResult apply(final ManagedObjectReference host, final UpdateProxySwitchUplinkMappingSpec spec)
         throws Exception {
      Validate.notNull(spec);
      Validate.notNull(spec.proxySwitchKey);
      Validate.notNull(spec.uplinkPortMappings);
      OperationResult result = new OperationResult();
      // The host is set as the entity before any check, so fault results still identify it.
      result.entity = host;

      HostProxySwitch[] proxySwitches = (HostProxySwitch[]) queryExecutor.getProperty(
            host, PROXY_SWITCH_PROPERTY);
      HostProxySwitch hostProxySwitch = getProxySwitchByKey(
            spec.proxySwitchKey, proxySwitches);

      if (hostProxySwitch == null) {
         result.error = MixedUtil.getInvalidEntityFault();
         return result;
      }

      HostProxySwitch.Config updateProxySwitch = new HostProxySwitch.Config();
      // The switch is identified to the host by its distributed switch UUID, not by the key used
      // for the lookup.
      updateProxySwitch.uuid = hostProxySwitch.dvsUuid;
      updateProxySwitch.spec = getProxySwitchSpec(spec);
      updateProxySwitch.changeOperation = ConfigChange.Operation.edit.toString();
      NetworkConfig newConfig = new NetworkConfig();
      newConfig.proxySwitch = new HostProxySwitch.Config[] {
            updateProxySwitch};
      NetworkSystem networkSystem = hostNetworkingService.getNetworkSystem(host);

      try {
         // Only the proxy switch entry is set in the config. Any exception from the host call ends
         // up in result.error, so callers must inspect the error rather than rely on a throw.
         networkSystem.updateNetworkConfig(newConfig, ConfigChange.Mode.modify.name());
      } catch (Exception e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Every mapping must carry an uplink port key or Validate throws. Mappings without a pnicName
    * are dropped, so for uplink1 to vmnic0 plus uplink2 to null the backing holds one PnicSpec and
    * uplink2 ends with no NIC.
    */
   private HostProxySwitch.Specification getProxySwitchSpec(
         UpdateProxySwitchUplinkMappingSpec spec) {
      HostProxySwitch.Specification proxySwitchSpec = new HostProxySwitch.Specification();
      HostMember.PnicBacking pnicBacking = new HostMember.PnicBacking();
      List<HostMember.PnicSpec> pnicSpecs = new ArrayList<HostMember.PnicSpec>();

      for (UplinkPortMapping uplinkPortMapping : spec.uplinkPortMappings) {
         Validate.notNull(uplinkPortMapping.uplinkPort.key);
         if (uplinkPortMapping.pnicName != null) {
            pnicSpecs.add(createPnicSpec(uplinkPortMapping));
         }
      }

      pnicBacking.pnicSpec = Iterables.toArray(pnicSpecs, HostMember.PnicSpec.class);
      proxySwitchSpec.backing = pnicBacking;

      return proxySwitchSpec;
   }

   private HostMember.PnicSpec createPnicSpec(UplinkPortMapping uplinkPortMapping) {
      HostMember.PnicSpec pnicSpec = new HostMember.PnicSpec();
      pnicSpec.uplinkPortKey = uplinkPortMapping.uplinkPort.key;
      pnicSpec.pnicDevice = uplinkPortMapping.pnicName;

      // uplinkPortgroupKey is left unset when the mapping names no uplink portgroup.
      if (uplinkPortMapping.uplinkPortgroup != null) {
         pnicSpec.uplinkPortgroupKey = uplinkPortMapping.uplinkPortgroup.key;
      }

      return pnicSpec;
   }

   private HostProxySwitch getProxySwitchByKey(String proxySwitchKey, HostProxySwitch[] proxySwitches) {
      // Expects a non-null array and non-null keys; the first matching key wins and null means no
      // match.
      for (HostProxySwitch hps : proxySwitches) {
         if (hps.key.equals(proxySwitchKey)) {
            return hps;
         }
      }

      return null;
   }
}
