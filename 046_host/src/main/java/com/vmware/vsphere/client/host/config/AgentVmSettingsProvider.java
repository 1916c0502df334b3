/*
 * Reads and writes a host's agent-VM datastore and network through the data service.
 * getAgentVmSettings runs one query whose constraint selects the datastore and network related to
 * the host, reads each one's summary.name, and returns both names as a two-property dynamic
 * object. getAgentVmSettingsImmutable reports the setting read-only when the availability and
 * privilege check fails. applyAgentVmSettings fetches the host's EsxAgentHostManager and its
 * current config, swaps in references looked up from the given names, and writes the config back.
 * The injected data and authorization services are shared by all three.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.host.EsxAgentHostManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.util.Util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Expose as dynamic property: HostSystem.agentVmSettings.datastore
 * HostSystem.agentVmSettings.allNetwork
 *
 * Set as mutation: HostSystem.apply.agentVmSettings
 * with parameters datastore, allNetwork set to the datastore and network names
 */
public class AgentVmSettingsProvider
   implements PropertyProviderBean, MutationProvider {

   private static final Log _logger = 
         LogFactory.getLog(AgentVmSettingsProvider.class);

   /**
    * These keys are shared by the read and write sides: they name the properties of the returned
    * dynamic object and are the keys read from the mutation's args map.
    */
   private static final String PROPERTY_NETWORK = "allNetwork";
   private static final String PROPERTY_DATASTORE = "datastore";
   private static final String SUMMARY_NAME = "summary.name";
   /**
    * Compared against false below, so the portgroup constraint only matches portgroups whose
    * uplink flag is false.
    */
   private static final String IS_UPLINK_PORTGROUP = "isUplinkPortgroup";
   
   private static final String DS_NW_QUERY_NAME = "agentVm.datastore.and.network";
   
   private DataService _dataService;
   private LegacyAuthorizationService _authService;

   public AgentVmSettingsProvider(DataService dataService, LegacyAuthorizationService authService) {
      _dataService = dataService;
      _authService = authService;
   }

   /**
    * Expose as dynamic property: HostSystem.agentVmSettings
    */
   @type("HostSystem")
   public DynamicObject getAgentVmSettings(ManagedObjectReference hostRef)
         throws Exception {

      Constraint dsConstraint = QueryUtil.createConstraintForRelationship(hostRef,
            "summary.config.agentVmDatastore", "Datastore");
      
      // A constraint with only a target type set has no property or relationship condition
      // attached to it.
      Constraint nwOnlyConstraint = new Constraint();
      nwOnlyConstraint.targetType = Network.class.getSimpleName();
      
      Constraint onwOnlyConstraint = new Constraint();
      onwOnlyConstraint.targetType = OpaqueNetwork.class.getSimpleName();
      
      Constraint nonUplinkConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(), 
            IS_UPLINK_PORTGROUP, Comparator.EQUALS, false);
      
      // ORs a type-only Network constraint, a type-only OpaqueNetwork constraint and the
      // non-uplink portgroup constraint into one network type filter.
      Constraint nonUplinkNwConstraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { nwOnlyConstraint, onwOnlyConstraint, nonUplinkConstraint }, 
            Conjoiner.OR);

      Constraint nwConstraint = QueryUtil.createConstraintForRelationship(hostRef,
            "summary.config.agentVmNetwork", "AnyNetwork");
      
      // ANDs the host's agent-VM network relationship with the type filter, so a related network
      // comes back only if it also passes that filter.
      Constraint allNwConstraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { nwConstraint, nonUplinkNwConstraint }, 
            Conjoiner.AND);

      // The OR lets one query return both the datastore and the network; the loop below tells the
      // items apart by managed-object type.
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] { dsConstraint, allNwConstraint }, Conjoiner.OR);
      
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] { SUMMARY_NAME });
      query.name = DS_NW_QUERY_NAME;

      ResultSet resultSet = QueryUtil.getData(_dataService, query);
      // A query error is only logged; execution goes on with whatever items came back, and a null
      // or empty item array leaves both names at their defaults.
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }
      
      ResultItem[] resultItems = resultSet.items;
      // Defaults returned when nothing matches: with no agent-VM datastore found, the datastore
      // property still appears, holding this value.
      String datastoreName = "";
      String networkName = "";
      
      if (! ArrayUtil.isNullOrEmpty(resultItems)) {
         for (ResultItem resultItem : resultItems) {
            PropertyValue[] propValues = resultItem.properties;
            if (! ArrayUtil.isNullOrEmpty(propValues)) {
               for (PropertyValue propValue : propValues) {
                  if (SUMMARY_NAME.equals(propValue.propertyName)) {
                     ManagedObjectReference resourceMor = (ManagedObjectReference) 
                           propValue.resourceObject;
                     // Each match overwrites the name, so if two datastores came back the later
                     // item's name is the one returned.
                     if (ManagedObjectUtil.isOfType(resourceMor, Datastore.class)) {
                        datastoreName = (String) propValue.value;
                     } else if (isOfAnyNetworkType(resourceMor)) {
                        networkName = (String) propValue.value;
                     }
                  }
               }
            }
         }
      }
      
      DynamicObject result = new DynamicObject();
      NameValuePair[] properties = new NameValuePair[] {
                                          new NameValuePair(PROPERTY_DATASTORE,
                                                            datastoreName),
                                          new NameValuePair(PROPERTY_NETWORK,
                                                            networkName) };

      result.properties = properties;

      return result;
   }

   @ModelMetadata(type = "HostSystem",
         property = "agentVmSettings.@info.immutable")
   public boolean getAgentVmSettingsImmutable(
         ManagedObjectReference hostRef) {
      // immutable unless the host is available and the user holds
      // the "Host.Config.Settings" privilege
      return !Util.checkHostAvailability(hostRef,
            new String[] { "Host.Config.Settings" }, _dataService, _authService);
   }

   /**
    * Set as mutation: HostSystem.apply.agentVmSettings with parameters
    * "datastore", "allNetwork" set to the datastore and network names
    */
   @MutationMapping(type = "HostSystem",
         property = "agentVmSettings")
   public OperationResult applyAgentVmSettings(
         ManagedObjectReference hostRef, Map<String, Object> args) {

      // The entity is set before the try so the result names the host even when an error is
      // recorded.
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // props[0] is taken as the manager's configInfo; an empty result throws inside the try
         // and is caught below.
         PropertyValue[] props = QueryUtil.getPropertiesForRelatedObjects(_dataService,
               hostRef, "configManager.esxAgentHostManager",
               "EsxAgentHostManager", new String[] { "configInfo" });

         EsxAgentHostManager manager = (EsxAgentHostManager) ManagedObjectUtil.getManagedObject(
               (ManagedObjectReference) props[0].resourceObject);
         // The fetched configInfo is changed in place and sent back whole, so a field not given in
         // args keeps its current value.
         EsxAgentHostManager.ConfigInfo configInfo = (EsxAgentHostManager.ConfigInfo) props[0].value;

         Object datastore = args.get(PROPERTY_DATASTORE);
         // A missing key leaves that field unchanged; a present value that is not a String fails
         // the cast and lands in result.error.
         if (datastore != null) {
            configInfo.agentVmDatastore = Util.lookupDatastoreRef(
                  hostRef, (String) datastore, _dataService);
         }
         
         Object network = args.get(PROPERTY_NETWORK);
         if (network != null) {
            configInfo.agentVmNetwork = Util.lookupNetworkRef(
                  hostRef, (String) network, _dataService);
         }

         // Both fields go out in one update call; if a lookup throws first, nothing is written.
         manager.updateConfig(configInfo);
      } catch (Exception ex) {
         // Failures go into result.error instead of being thrown, so callers must inspect it.
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
   
   /**
    * Treats distributed portgroups and opaque networks as networks too, matching the network types
    * named in the query's type filter.
    */
   private boolean isOfAnyNetworkType(ManagedObjectReference moRef) {
      return ManagedObjectUtil.isOfType(moRef, Network.class) 
            || ManagedObjectUtil.isOfType(moRef, DistributedVirtualPortgroup.class) 
            || ManagedObjectUtil.isOfType(moRef, OpaqueNetwork.class);
   }
}
