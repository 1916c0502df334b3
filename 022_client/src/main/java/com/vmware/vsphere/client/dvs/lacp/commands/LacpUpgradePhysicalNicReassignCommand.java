/*
 * Moves a host's physical NICs on a distributed switch from their current uplink ports onto the
 * ports of a single link aggregation group. launch checks the spec, then blocks until the host's
 * proxy switch for the given switch UUID reports exactly one LAG with the expected name. It then
 * reads the host's network system and proxy switches and remaps each existing pNIC by position:
 * the index of the pNIC's uplink port key in the proxy switch's uplinkPort array selects the LAG
 * port at that same index. The remapped list is sent as an edit of that proxy switch through
 * updateNetworkConfig, and the returned future completes when the host has processed the change.
 */
package com.vmware.vsphere.client.dvs.lacp.commands;

import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.HostMember.PnicBacking;
import com.vmware.vim.binding.vim.dvs.HostMember.PnicSpec;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.FutureCommand;
import com.vmware.vsphere.client.dvs.lacp.specs.LacpPhysicalNicReassignCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.Map;

public class LacpUpgradePhysicalNicReassignCommand extends FutureCommand {
   /**
    * Host property holding the reference from which the NetworkSystem that applies the change is
    * obtained.
    */
   private static final String PROP_NETWORK_SYSTEM = "networkSystem";
   /**
    * Host property that the listener polls and that launch reads again after the wait.
    */
   private static final String PROP_CONFIG_PROXY_SWITCH = "config.network.proxySwitch";

   private final DataService _dataService;

   /**
    * Predicate given to QueryUtil.waitUntilPropertyChanged; the wait ends once the host's proxy
    * switch property satisfies isChanged.
    */
   private static final class LagConfigChangeListener implements QueryUtil.PropertyChangeInfo {
      private final LacpPhysicalNicReassignCommandSpec spec;

      private LagConfigChangeListener(final LacpPhysicalNicReassignCommandSpec spec) {
         this.spec = spec;
      }

      @Override
      public boolean isChanged(final Object newValue) {
         // Any value that is not a proxy switch array, including null, counts as not ready yet.
         if (!(newValue instanceof HostProxySwitch[])) {
            return false;
         }

         HostProxySwitch[] proxySwitches = (HostProxySwitch[])newValue;
         for (HostProxySwitch hps : proxySwitches) {
            // Only the first proxy switch with a matching dvsUuid is tested, and its result is
            // returned even when false, so later entries are never looked at.
            if (spec.dvsUuid.equals(hps.dvsUuid)) {
               // Ready only when there is exactly one LAG and its name matches the spec, which is
               // the same condition launch checks again after the wait.
               return hps.hostLag != null &&
                     hps.hostLag.length == 1 &&
                     hps.hostLag[0] != null &&
                     spec.lagName.equals(hps.hostLag[0].lagName);
            }
         }

         return false;
      }

      @Override
      public String getPropertyName() {
         return PROP_CONFIG_PROXY_SWITCH;
      }
   }

   public LacpUpgradePhysicalNicReassignCommand(final LacpPhysicalNicReassignCommandSpec spec,
                                                final DataService dataService) {
      setCommandSpec(spec);
      _dataService = dataService;
   }

   @Override
   protected ClientFutureImpl<?> launch() throws Exception {
      /*
       * Get the spec and make sure it contains everything we need.
       */
      LacpPhysicalNicReassignCommandSpec spec =
         (LacpPhysicalNicReassignCommandSpec)getCommandSpec();
      // All four fields are used below; mor refers to the host, while dvsUuid identifies the
      // switch.
      if (spec == null ||
          spec.mor == null ||
          spec.dvsUuid == null ||
          spec.lagName == null) {
         throw new Exception("Invalid command spec supplied.");
      }

      /*
       * Wait until the host proxy switch of the DVS has the corresponding LAG
       * properly configured. This ensures LAG to Uplink ports map is set up.
       */
      waitForHostLagPropagation(spec.mor);

      /*
       * Get host properties 'networkSystem' and 'config.network.proxySwitch'
       * properties.
       */
      String[] propNames = new String[] { PROP_NETWORK_SYSTEM,
                                          PROP_CONFIG_PROXY_SWITCH };
      Map<Object, Map<String, Object>> rs = Util.propertyValuesToMap(
            QueryUtil.getProperties(_dataService, spec.mor, propNames));
      // A query for a single reference gives at most one entry, so an empty result means the host
      // could not be found.
      if (rs.size() != 1) {
         throw new Exception("Cannot find host " + spec.mor.toString());
      }
      Map<String, Object> props = rs.values().iterator().next();
      ManagedObjectReference nsRef =
            (ManagedObjectReference)props.get(PROP_NETWORK_SYSTEM);
      HostProxySwitch[] proxySwitches =
            (HostProxySwitch[])props.get(PROP_CONFIG_PROXY_SWITCH);

      /*
       * Find the HPS provided in the command with the provided DvSwitch UUID.
       */
      HostProxySwitch proxySwitch = findProxySwitchByUuid(spec.dvsUuid, proxySwitches);
      if (proxySwitch == null) {
         throw new Exception("No dvs found with UUID " + spec.dvsUuid);
      }

      /*
       * Check whether the HPS has LAG info.
       */
      if (proxySwitch.hostLag == null ||
            proxySwitch.hostLag.length != 1 ||
            !spec.lagName.equals(proxySwitch.hostLag[0].lagName)) {
         // The property is read afresh here, so the LAG condition the listener waited for is
         // verified again on this value.
         throw new Exception("Unexpected LAG config for HPS with UUID " + spec.dvsUuid);
      }

      /*
       * Check whether the HPS has physical NICs.
       */
      if (proxySwitch.spec == null ||
            proxySwitch.spec.backing == null ||
            !(proxySwitch.spec.backing instanceof HostMember.PnicBacking)) {
         // Only a pNIC-backed proxy switch has the pnicSpec list that is remapped below.
         throw new Exception("Host proxy switch is in unexpected state for DVS UUID " +
               spec.dvsUuid);
      }

      /*
       * Find the LAG-UplinkPort map and create new assigned pNICs for the HPS
       * that belong to the LAG.
       */
      KeyValue[] uplinkPorts = proxySwitch.uplinkPort;
      // A LAG with no uplink ports becomes an empty array, so any assigned pNIC then fails the
      // length check in the loop.
      KeyValue[] lagPorts = proxySwitch.hostLag[0].uplinkPort == null ?
            new KeyValue[0] : proxySwitch.hostLag[0].uplinkPort;
      PnicBacking backing = (PnicBacking) proxySwitch.spec.backing;
      PnicSpec[] existingPnicSpecs = backing.pnicSpec == null ?
            new PnicSpec[0] : backing.pnicSpec;
      // One new spec for each existing spec, at the same position, so no pNIC is dropped or added.
      PnicSpec[] newPnicSpecs = new PnicSpec[existingPnicSpecs.length];
      for (int i = 0; i < existingPnicSpecs.length; i++) {
         PnicSpec pnicSpec = existingPnicSpecs[i];
         // Example: a pNIC whose uplink key sits at index 1 of uplinkPort is moved to lagPorts[1].
         int existingPortKey = findPortKeyIndex(pnicSpec.uplinkPortKey, uplinkPorts);
         if (existingPortKey == -1) {
            throw new Exception("Assigned uplink port key is not part of 'uplinkPort' property of the HPS.");
         }
         // With 2 LAG ports, a pNIC on uplink index 2 or higher stops the whole command before any
         // configuration is sent.
         if (existingPortKey >= lagPorts.length) {
            throw new Exception("Insufficient number of LAG ports available.");
         }
         KeyValue newPort = lagPorts[existingPortKey];
         if (newPort == null) {
            throw new Exception("LAG port is null.");
         }
         // Only the device name and the new port key are set on the new spec.
         PnicSpec newPnicSpec = new PnicSpec();
         newPnicSpec.pnicDevice = pnicSpec.pnicDevice;
         newPnicSpec.uplinkPortKey = newPort.key;
         newPnicSpecs[i] = newPnicSpec;
      }

      /*
       * Create the network config to be applied, queue it for execution and
       * return the future to wait for completion.
       */
      NetworkConfig networkConfig = createNetworkConfig(spec.dvsUuid, newPnicSpecs);
      NetworkSystem ns = (NetworkSystem)ManagedObjectUtil.getManagedObject(nsRef);
      ClientFutureImpl<NetworkConfig.Result> resultFuture = new ClientFutureImpl<>();
      // Asynchronous call in modify mode; the outcome is delivered through resultFuture, which
      // launch returns without waiting.
      ns.updateNetworkConfig(networkConfig, ConfigChange.Mode.modify.name(), resultFuture);
      return resultFuture;
   }

   /**
    * Blocks launch until the listener reports the LAG; the listener is built from the command
    * spec, while hostRef picks the object to watch.
    */
   private void waitForHostLagPropagation(final ManagedObjectReference hostRef)
         throws Exception {
      LacpPhysicalNicReassignCommandSpec spec =
         (LacpPhysicalNicReassignCommandSpec)getCommandSpec();
      QueryUtil.waitUntilPropertyChanged(_dataService, hostRef, new LagConfigChangeListener(spec));
   }

   private static NetworkConfig createNetworkConfig(final String dvsUuid,
                                             final HostMember.PnicSpec[] newPnicSpecs) {
      PnicBacking backing = new PnicBacking();
      // The backing gets its own copy of the array, so later changes to newPnicSpecs do not affect
      // it.
      backing.pnicSpec = newPnicSpecs.clone();
      HostProxySwitch.Config hps = new HostProxySwitch.Config();
      // The edit operation targets the existing proxy switch identified by uuid, and its backing
      // carries the full remapped pNIC list.
      hps.changeOperation = ConfigChange.Operation.edit.name();
      hps.uuid = dvsUuid;
      hps.spec = new HostProxySwitch.Specification();
      hps.spec.backing = backing;
      NetworkConfig config = new NetworkConfig();
      config.proxySwitch = new HostProxySwitch.Config[] {hps};
      return config;
   }

   /**
    * Returns the array position rather than the key, or -1 when the array is null or nothing
    * matches; entries with a null key are skipped, and a null portKey never matches.
    */
   private static int findPortKeyIndex(final String portKey, final KeyValue[] ports) {
      if (ports == null) {
         return -1;
      }

      for (int i = 0; i < ports.length; i++) {
         KeyValue port = ports[i];
         if (port != null && port.key != null && port.key.equals(portKey)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first proxy switch with the given UUID, so if there are duplicates the earliest
    * one wins; returns null when there is no match.
    */
   private HostProxySwitch findProxySwitchByUuid(final String uuid,
                                                 final HostProxySwitch[] proxySwitches) {
      for (HostProxySwitch hps : proxySwitches) {
         if (uuid.equals(hps.dvsUuid)) {
            return hps;
         }
      }

      return null;
   }
}
