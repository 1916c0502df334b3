/*
 * Builds one spec per opaque network of a host, holding the network's name, its reference (stored
 * as provider) and the number of the host's VMs attached to it. A single data-service request
 * carries two named queries: one for the host's VMs with their opaque network references, and one
 * for the host's opaque networks with their names. Each result set is picked out of the response
 * by query name. The network results first become a map keyed by reference, and the VM results
 * then raise counts in that map, so the map must be built before counting.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OpaqueNetworkSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide propreties for HostSystem class required for building the diagram
 * of opaque switch
 */
public class OpaqueNetworkPropertyProvider implements PropertyProviderBean {

   private static final String VM_PROPERTY = "vm";
   private static final String VM_OPAQUE_NETWORK_PROPERTY = "opaquenetwork";
   private static final String HOST_OPAQUE_NETWORK_RELATION = "opaquenetwork";
   private static final String OPAQUE_NETWORK_NAME_PROPERTY = "name";
   /**
    * The names given to the two queries are the only way their result sets are told apart in the
    * shared response.
    */
   private static final String OVS_DIAGRAM_VM_NET_QUERY_SPEC = "ovsdiagram-vmnet";
   private static final String OVS_DIAGRAM_NET_PROPS_QUERY_SPEC = "ovsdiagram-network-props";

   private DataService dataService;

   public OpaqueNetworkPropertyProvider(DataService dataService){
      this.dataService = dataService;
   }

   /**
    * Returns an empty array when the network query yields nothing; the order follows HashMap
    * iteration and is not sorted.
    */
   @type(value = "HostSystem")
   public OpaqueNetworkSpec[] getOpaqueNetworkSpec(ManagedObjectReference hostRef) {

      // 1. fetch data
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = getNetworksAndVmsQuerySpecs(hostRef);

      // Both queries go out in this one call.
      Response response = dataService.getData(requestSpec);

      ResultSet networksResultSet = getResultSetForQuery(response, OVS_DIAGRAM_NET_PROPS_QUERY_SPEC);
      Map<ManagedObjectReference, OpaqueNetworkSpec> opaqueNetworkSpecMap = getOpaqueNetworkSpecMap(networksResultSet);

      ResultSet vmsResultSet = getResultSetForQuery(response, OVS_DIAGRAM_VM_NET_QUERY_SPEC);
      // Only networks already present in the map are counted; references to networks missing from
      // the network query are ignored.
      updateVmCounts(vmsResultSet, opaqueNetworkSpecMap);

      // 2. Build result list
      List<OpaqueNetworkSpec> result = new ArrayList<OpaqueNetworkSpec>();
      result.addAll(opaqueNetworkSpecMap.values());

      return result.toArray(new OpaqueNetworkSpec[result.size()]);
   }

   private QuerySpec[] getNetworksAndVmsQuerySpecs(ManagedObjectReference hostRef) {
      List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();

      // Get VMs and their networks for the ESX
      ObjectIdentityConstraint hostConstraint = QueryUtil.createObjectIdentityConstraint(hostRef);
      // Selects VirtualMachine objects reached from the host through the "vm" relation, asking
      // only for their opaque network property.
      RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(VM_PROPERTY,
            hostConstraint, true, VirtualMachine.class.getSimpleName());
      QuerySpec querySpecVms = QueryUtil.buildQuerySpec(hostsVmsConstraint,
            new String[] {VM_OPAQUE_NETWORK_PROPERTY});
      querySpecVms.name = OVS_DIAGRAM_VM_NET_QUERY_SPEC;
      querySpecs.add(querySpecVms);

      // Get ESX networks and their names
      RelationalConstraint hostsNetworksConstraint = QueryUtil.createRelationalConstraint(HOST_OPAQUE_NETWORK_RELATION,
            hostConstraint, true, OpaqueNetwork.class.getSimpleName());
      // Selects OpaqueNetwork objects reached from the host, asking only for their name.
      QuerySpec querySpecNetworks = QueryUtil.buildQuerySpec(hostsNetworksConstraint,
            new String[] {OPAQUE_NETWORK_NAME_PROPERTY});
      querySpecNetworks.name = OVS_DIAGRAM_NET_PROPS_QUERY_SPEC;
      querySpecs.add(querySpecNetworks);

      return querySpecs.toArray(new QuerySpec[querySpecs.size()]);
   }

   /**
    * Converts a ResultSet to a map between the reference to the OpaqueNetworkSpec Mor and the object.
    */
   private Map<ManagedObjectReference, OpaqueNetworkSpec> getOpaqueNetworkSpecMap(
         ResultSet resultSet) {
      Map<ManagedObjectReference, OpaqueNetworkSpec> opaqueNetworkSpecMap =
            new HashMap<ManagedObjectReference, OpaqueNetworkSpec>();
      // An item is kept only if it has a non-null name and its resource object is a reference; a
      // repeated reference replaces the earlier entry.
      if (resultSet != null && !ArrayUtil.isNullOrEmpty(resultSet.items)) {
         for (ResultItem ri : resultSet.items) {
            String networkName = getPropertyValue(ri, OPAQUE_NETWORK_NAME_PROPERTY);
            if (networkName != null && ri.resourceObject instanceof ManagedObjectReference) {
               OpaqueNetworkSpec spec = new OpaqueNetworkSpec();
               spec.name = networkName;
               spec.provider = (ManagedObjectReference) ri.resourceObject;
               // Starts at zero so that updateVmCounts can increment it.
               spec.vmCount = 0;
               opaqueNetworkSpecMap.put(spec.provider, spec);
            }
         }
      }
      return opaqueNetworkSpecMap;
   }

   /**
    * This method updates the opaque network specs in the map, with the correct number of VMs for each network.
    */
   private void updateVmCounts(ResultSet vmResultSpec,
         Map<ManagedObjectReference, OpaqueNetworkSpec> opaqueNetworkSpecMap) {
      // Each reference in a VM's list adds one. For example, VM A listing [n1, n2] and VM B
      // listing [n1] give n1 a count of 2 and n2 a count of 1; a VM listing the same network twice
      // counts twice.
      if (vmResultSpec != null && vmResultSpec.items != null) {
         for (ResultItem ri : vmResultSpec.items) {
            ManagedObjectReference[] networkRefs = getPropertyValue(ri, VM_OPAQUE_NETWORK_PROPERTY);
            if (networkRefs != null) {
               for (ManagedObjectReference mor : networkRefs) {
                  OpaqueNetworkSpec spec = opaqueNetworkSpecMap.get(mor);
                  if (spec != null) {
                     spec.vmCount++;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns null when the response has no result sets or none carries the name; the callers then
    * yield an empty map or leave the counts unchanged.
    */
   private ResultSet getResultSetForQuery(Response response, String queryName) {
      if (response.resultSet == null) {
         return null;
      }
      for (ResultSet resultSet : response.resultSet) {
         if (queryName.equals(resultSet.queryName)) {
            return resultSet;
         }
      }
      return null;
   }

   /**
    * Returns the value of the first property with the given name, or null when the item is null,
    * has no properties or lacks that property.
    */
   private <T> T getPropertyValue(ResultItem ri, String propertyName) {
      if (ri == null || ArrayUtil.isNullOrEmpty(ri.properties)) {
         return null;
      }
      for (PropertyValue pv : ri.properties) {
         if (pv != null && propertyName.equals(pv.propertyName)) {
            try {
               return (T) pv.value;
            }
            catch (ClassCastException e) {
               return null;
            }
         }
      }
      return null;
   }
}
