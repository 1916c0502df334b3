/*
 * Reads and writes the agent VM datastore and network settings of one host. getFullAgentVmSettings
 * runs a single query that ORs three constraints: the host itself, the host's non-uplink networks
 * and the host's datastores. createDataFromResultSet then splits the mixed result items by type
 * into choice lists and reads the current selection from the host item. apply copies the chosen
 * datastore and network into a config object and sends it to the host's agent host manager, which
 * it looks up through a property query. Failures in apply come back as a fault on the returned
 * result rather than as an exception.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.host.EsxAgentHostManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.AgentVmSettingsResult;
import com.vmware.vsphere.client.h5.host.config.spec.AgentVmSettingsSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Provides full access to the agent VM settings of a specific host
 */
public class FullAgentVmSettingsProvider 
                                implements PropertyProviderBean, MutationProvider {
   /**
    * Property of distributed port groups; buildNetworkConstraint keeps only port groups where it
    * is false, which drops uplink port groups.
    */
   private static final String IS_UPLINK_PORTGROUP = "isUplinkPortgroup";
   /**
    * Host property paths for the current agent VM datastore and network; createDataFromResultSet
    * casts their values to managed object references.
    */
   private static final String HS_AGENT_VM_DATASTORE =
         "summary.config.agentVmDatastore";
   private static final String HS_AGENT_VM_NETWORK = 
         "summary.config.agentVmNetwork";
   /**
    * Host property whose value is a reference to the host's agent host manager, resolved in apply.
    */
   private static final String HS_ESX_AGENT_HOST_MANAGER = 
         "configManager.esxAgentHostManager";
   
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   
   public FullAgentVmSettingsProvider(final QueryExecutor queryExecutor,
         final QuerySpecBuilder querySpecBuilder) {
      _querySpecBuilder = querySpecBuilder;
      _queryExecutor = queryExecutor;
   }
   
   /**
    * Provides full access to the agent VM settings of a specific host.
    * 
    * @param hostRef
    *           - Host managed object reference- entity in the query
    */
   @type(value = "HostSystem")
   public AgentVmSettingsResult getFullAgentVmSettings(
                                 final ManagedObjectReference hostRef)
         throws Exception {
      // The whole data set (host, networks and datastores) is fetched in one query.
      final ResultSet rawData = _queryExecutor.getData(buildQuery(hostRef));
      final AgentVmSettingsResult result = createDataFromResultSet(rawData);
      return result;
   }
   
   /**
    * Pushes the datastore and network from the spec to the host. The caller must check
    * result.error, because exceptions are caught and not rethrown.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         AgentVmSettingsSpec spec) {
      // Validate.notNull throws a NullPointerException for a null spec before any result is built;
      // hostRef is not checked here.
      Validate.notNull(spec);
      final OperationResult result = new OperationResult();
      // Set before the update so that even a failed result names the host it belongs to.
      result.entity = hostRef;
      
      EsxAgentHostManager.ConfigInfo configInfo =
            new EsxAgentHostManager.ConfigInfo();
      try {
         // Spec fields are copied as they are, including null values.
         configInfo.agentVmDatastore = spec.datastore;
         configInfo.agentVmNetwork = spec.network;
         
         // The cast expects this host property to hold a managed object reference.
         ManagedObjectReference managerRef =
               (ManagedObjectReference) _queryExecutor.getProperty(hostRef,
               HS_ESX_AGENT_HOST_MANAGER);
         EsxAgentHostManager manager =
               (EsxAgentHostManager) ManagedObjectUtil
                     .getManagedObject(managerRef);
         manager.updateConfig(configInfo);
      } catch (Exception ex) {
         // Any exception from the lookup, the cast or updateConfig ends up here as a method fault
         // on the result.
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }
   
   /**
    * Builds a query with constraints for the given Host entity and 
    * related networks/datastores. 
    * @param hostRef - the Host query entity.
    * @return the built query spec.
    */
   private QuerySpec buildQuery(ManagedObjectReference hostRef) {
      // Matches only the given host; it also serves as the source side of the relational
      // constraints for networks and datastores.
      final Constraint hostConstraint = _querySpecBuilder
            .createObjectIdentityConstraint(hostRef);
      
      Constraint networkConstraint = buildNetworkConstraint(hostConstraint);
      Constraint datastoreConstraint = buildDatastoreConstraint(hostConstraint);

      // With OR, the result set mixes the host item with each matching network and datastore item,
      // so createDataFromResultSet must tell them apart by type.
      Constraint constraint = _querySpecBuilder.combineIntoSingleConstraint(
         new Constraint[] { hostConstraint, networkConstraint, datastoreConstraint }, 
         Conjoiner.OR
      );
      
      // "name" supplies display labels for network and datastore items, while the two summary
      // properties carry values only on the host item.
      QuerySpec query = _querySpecBuilder.buildQuerySpec(
            constraint, new String[] { "name", 
                  HS_AGENT_VM_DATASTORE, 
                  HS_AGENT_VM_NETWORK });
      return query;
   }

   /**
    * Result is networks reached through the host's allNetwork relation AND (any Network OR any
    * OpaqueNetwork OR a port group with isUplinkPortgroup false). For example, an uplink port
    * group of the host passes the first part but fails the second, so it is excluded.
    */
   private Constraint buildNetworkConstraint(Constraint hostConstraint) {
      // allNetwork relational constraint holds host-related networks and related objects
      Constraint allHostNetworks = _querySpecBuilder.createRelationalConstraint(
            "allNetwork", hostConstraint, true, "AnyNetwork");

      // create network-only constraint - network
      Constraint nwOnlyConstraint = new Constraint();
      // A constraint with only a target type matches every object of that type; the relational
      // part narrows it to the host's networks.
      nwOnlyConstraint.targetType = Network.class.getSimpleName();

      // create network-only constraint - opaque network
      Constraint opaqueNwConstraint = new Constraint();
      opaqueNwConstraint.targetType = OpaqueNetwork.class.getSimpleName();

      // create network-only constraint - distributed port groups that are not uplink port groups
      Constraint nonUplinkConstraint = _querySpecBuilder.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(), IS_UPLINK_PORTGROUP,
            Comparator.EQUALS, false);

      // combine network-only constraints (network, opaque nw, non-uplink portgroups)
      Constraint nonUplinkNwConstraint = 
            _querySpecBuilder.combineIntoSingleConstraint(new Constraint[] {
         nwOnlyConstraint, opaqueNwConstraint, nonUplinkConstraint }, Conjoiner.OR);

      // combine all host networks with non-uplink network constraint
      final Constraint networkConstraint = _querySpecBuilder
            .combineIntoSingleConstraint(new Constraint[] { allHostNetworks,
                  nonUplinkNwConstraint }, Conjoiner.AND);
      return networkConstraint;
   }

   /**
    * Relational constraint over the host's datastore property that targets Datastore objects.
    */
   private Constraint buildDatastoreConstraint(Constraint hostConstraint) {
      final Constraint dsConstraint = _querySpecBuilder.createRelationalConstraint(
            "datastore", hostConstraint, true, "Datastore");
      return dsConstraint;
   }
   
   /** 
    * Extracts the useful information from the result set.
    * @param resultSet - Contains host, VM datastore and network settings.
    */
   private AgentVmSettingsResult createDataFromResultSet(
                                                 ResultSet resultSet) {
      ManagedObjectReference selectedDatastore = null;
      ManagedObjectReference selectedNetwork = null;
      
      final List<NameValuePair> networks = new ArrayList<NameValuePair>();
      final List<NameValuePair> datastores = new ArrayList<NameValuePair>();
      // Both lists start with a "--" entry whose value is null, so neither list is ever empty and
      // each offers a no-selection choice.
      final String NO_DATA = "--";
      datastores.add(new NameValuePair(NO_DATA, null));
      networks.add(new NameValuePair(NO_DATA, null));
      // List entries keep the order of the result set; no sorting is applied.
      for (ResultItem item : resultSet.items) {
         ManagedObjectReference objRef = (ManagedObjectReference) item.resourceObject;
         
         // Only the host item sets the selections; a missing property leaves the selection null.
         if (ManagedObjectUtil.isOfType(objRef, HostSystem.class)) {
            PropertyValue selectedDatastoreProperty = 
                  ResultUtil.getPropertyValue(item, HS_AGENT_VM_DATASTORE);
            if (selectedDatastoreProperty == null) {
               selectedDatastore = null;
            } else {
               selectedDatastore =
                     (ManagedObjectReference) selectedDatastoreProperty.value;
            }
            PropertyValue selectedNetworkProperty = 
                  ResultUtil.getPropertyValue(item, HS_AGENT_VM_NETWORK);
            if (selectedNetworkProperty == null) {
               selectedNetwork = null;
            } else {
               selectedNetwork =
                     (ManagedObjectReference) selectedNetworkProperty.value;
            }

         } else if (ManagedObjectUtil.isOfType(objRef, Datastore.class)) {
            datastores.add(nameAndObjRef(item, objRef));
         } else if (ManagedObjectUtil.isOfType(objRef, Network.class) || 
                    ManagedObjectUtil.isOfType(objRef, OpaqueNetwork.class) ||
                    ManagedObjectUtil.isOfType(objRef, DistributedVirtualPortgroup.class)) {
            networks.add(nameAndObjRef(item, objRef));
         }
      }
      return new AgentVmSettingsResult(datastores, selectedDatastore,
            networks, selectedNetwork);
   }
   
   /** 
    * Creates a NameValuePair object, filled up with name and mo ref.
    */
   private NameValuePair nameAndObjRef(ResultItem item, 
ManagedObjectReference objRef) {
      // Assumes every network and datastore item carries a "name" property holding a String.
      return new NameValuePair((String) ResultUtil.getPropertyValue(
                  item, "name").value, objRef);
   }
   
}
