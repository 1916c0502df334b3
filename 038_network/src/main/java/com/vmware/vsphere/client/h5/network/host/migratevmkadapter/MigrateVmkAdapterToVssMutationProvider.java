/*
 * Migrates a host's VMkernel adapter onto a standard switch. apply first resolves the host's
 * network system through the query service. It then adds a new port group on the named switch with
 * the requested VLAN, moves the adapter onto that port group, and, if asked, deletes the old port
 * group. The order matters: the port group must exist before the adapter can point at it, and the
 * old one is removed only after the adapter has left it.
 */
package com.vmware.vsphere.client.h5.network.host.migratevmkadapter;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model.MigrateVmkToVssSpec;
import com.vmware.vsphere.client.h5.network.host.netstack.HostNetStackMutationProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation Provider for defining workflow to migrate VMKernel Adapter to VSS from a host
 */
public class MigrateVmkAdapterToVssMutationProvider implements MutationProvider {

   /**
    * Used only to look up the host's network system reference in getNetworkSystem.
    */
   private final QueryService _queryService;

   /**
    * Serves both as the selected property and as the key for reading it back from the result row.
    */
   private static final String NETWORK_SYSTEM = "networkSystem";

   private static final Log _logger = LogFactory.getLog(HostNetStackMutationProvider.class);

   public MigrateVmkAdapterToVssMutationProvider(QueryService queryService) {
      _queryService = queryService;
   }

   /**
    * Returns a result whose entity is the host. Any exception from the host calls is stored as a
    * method fault in its error field instead of being thrown.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         MigrateVmkToVssSpec migrateVmkSpec) {
      OperationResult opResult = new OperationResult();
      // Set the modelReference we are applying the reconfigures to.
      opResult.entity = hostRef;

      // A null spec is answered with an invalid-entity fault before the host is contacted.
      if (migrateVmkSpec == null) {
         _logger.error("MigrateVmkToVssSpec cannot be null");
         opResult.error = MixedUtil.getInvalidEntityFault();
         return opResult;
      }
      try {
         NetworkSystem networkSystem = getNetworkSystem(hostRef);
         // create the port group spec
         PortGroup.Specification portGroupSpec = new PortGroup.Specification();
         portGroupSpec.name = migrateVmkSpec.networkName;
         portGroupSpec.vswitchName = migrateVmkSpec.strandardSwitchName;
         portGroupSpec.vlanId = migrateVmkSpec.vlanId;
         // An empty policy object is sent, so the request sets no policy fields for the new port
         // group.
         portGroupSpec.policy = new NetworkPolicy();

         // add the new port group
         networkSystem.addPortGroup(portGroupSpec);

         // update the vnic with the new networkName
         VirtualNic.Specification nicSpec = new VirtualNic.Specification();
         // Only the port group name is set on the nic spec, so the update asks to change nothing
         // else on the adapter.
         nicSpec.portgroup = migrateVmkSpec.networkName;
         networkSystem.updateVirtualNic(migrateVmkSpec.vmkDevice, nicSpec);

         // remove the old portgroup from the host if it is need to be removed
         if (migrateVmkSpec.networkToRemoveName != null) {
            networkSystem.removePortGroup(migrateVmkSpec.networkToRemoveName);
         }

      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Selects the networkSystem property of the host whose model key equals hostRef, then turns the
    * reference from the first row into a NetworkSystem object.
    */
   private NetworkSystem getNetworkSystem(ManagedObjectReference hostRef)
         throws Exception {
      // fetch the host's networkSystem through the QueryService
      ResultSet resultSet =
            _queryService.select(NETWORK_SYSTEM).from(hostRef.getType())
                  .where(new PropertyPredicate("@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL, hostRef))
                  .fetch();
      // Stays null when the query returns no rows.
      ManagedObjectReference networkSystemMor = null;
      if (!ArrayUtil.isNullOrEmpty(resultSet.getItems())) {
         networkSystemMor =
               (ManagedObjectReference) resultSet.getItems().get(0).get(NETWORK_SYSTEM);
      }

      return (NetworkSystem) ManagedObjectUtil.getManagedObject(networkSystemMor);
   }
}
