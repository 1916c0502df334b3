/*
 * Supplies computed distributed port group properties to the data layer. Each @ModelMetadata
 * method is bound to a type, namespace and property name, and it fetches a binding-model object
 * for the port group through QueryBindingService. A parser then turns that raw data into the model
 * the client uses. The host-level method first uses QueryService to find the one port group on a
 * host that has a given key. It then reuses the properties and policies getters on that port group
 * and adds the uplink flag read from the same query.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupProperties;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupPropertiesAndPolicyData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupPropertiesData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.EditDvPortgroupDialogData;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.EditDvPortgroupDialogProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterData;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficFilterParser;

public class DvPortgroupSettingsPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;
   /**
    * Used both as the selected property in the host query and as the key for reading it back from
    * the result item, so the two uses must stay the same string.
    */
   private final String IS_UPLINK_PORTGROUP_PROP = "isUplinkPortgroup";

   public DvPortgroupSettingsPropertyProvider(QueryBindingService queryBindingService,
         QueryService queryService) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   /**
    * Issues one binding fetch for the port group and lets DvPortgroupParser build the general
    * properties from it.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvPortgroupProperties")
   public DvPortgroupProperties getDvPortgroupProperties(ManagedObjectReference dvpgRef) {

      // Get the general properties
      DvPortgroupPropertiesData dvPortgroupPropertiesData = _queryBindingService.prepare(
            DvPortgroupPropertiesData.class).fetch(dvpgRef);
      DvPortgroupProperties props = DvPortgroupParser
            .getPortgroupProperties(dvPortgroupPropertiesData);

      return props;
   }

   /**
    * Fetches DvPortgroupData separately from the properties getter, so asking for both properties
    * and policies costs two fetches.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvPortgroupPolicies")
   public HostNetworkDetailsData.PortPolicy getDvPortgroupPolicies(ManagedObjectReference dvpgRef) {

      // Get the port policies
      DvPortgroupData dvPortgroupData = _queryBindingService.prepare(
            DvPortgroupData.class).fetch(dvpgRef);
      HostNetworkDetailsData.PortPolicy portPolicies = DvPortgroupParser.getPortPolicy(dvPortgroupData);

      return portPolicies;
   }

   /**
    * Only the filterPolicy field of the fetched data reaches the parser; the rest of
    * DvpgTrafficFilterData is not used here.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "dvPortgroupTrafficFilter")
   public DvpgTrafficFilterModel getDvPortgroupTrafficFilterPolicy(ManagedObjectReference dvpgRef) {

      // Get the traffic filter policies
      DvpgTrafficFilterData dvPortgroupTrffcFltrData = _queryBindingService.prepare(
            DvpgTrafficFilterData.class).fetch(dvpgRef);
      DvpgTrafficFilterModel trafficFilterModel =
            DvpgTrafficFilterParser.getTrafficFilterPolicy(dvPortgroupTrffcFltrData.filterPolicy);

      return trafficFilterModel;
   }

   /**
    * Fetches the raw edit-dialog data and converts it with EditDvPortgroupParser, which fills in
    * binding, VLAN, security, teaming, shaping, monitoring and resource pool fields.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup", propertyNamespace = "dvpg", property = "editDvPortgroupDialogProperties")
   public EditDvPortgroupDialogProperties getEditDvPortgroupDialogProperties(
         ManagedObjectReference dvpgRef) {

      EditDvPortgroupDialogData dvPortgroupData = _queryBindingService.prepare(
            EditDvPortgroupDialogData.class).fetch(dvpgRef);

      EditDvPortgroupDialogProperties props = EditDvPortgroupParser.getDvPortgroupDialogProperties(
            dvPortgroupData);

      return props;
   }

   /**
    * Resolves a host and port group key to a port group and returns its properties, policies and
    * uplink flag together. One call costs three queries: the lookup, then one fetch each in
    * getDvPortgroupProperties and getDvPortgroupPolicies.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "dvpg", property = "dvPortgroupPropertiesAndPolicy")
   public DvPortgroupPropertiesAndPolicyData getDvPortgroupPropertiesAndPolicy(
            ManagedObjectReference hostRef, String portgroupKey) {

      // Both predicates are joined with AND, so only a port group that is on hostRef and also has
      // key portgroupKey matches.
      ResultSet dvpgRefQueryResult = _queryService
            .select(new String[] { IS_UPLINK_PORTGROUP_PROP })
            .from(DistributedVirtualPortgroup.class.getSimpleName())
            .where(LogicalOperator.AND,
                  new PropertyPredicate[] {
                        new PropertyPredicate(
                              "host",
                              PropertyPredicate.ComparisonOperator.EQUAL, hostRef),
                        new PropertyPredicate(
                              "key",
                              PropertyPredicate.ComparisonOperator.EQUAL, portgroupKey) })
            .fetch();

      // Exactly one match is required; zero matches or more than one both fall through to the null
      // return.
      if (dvpgRefQueryResult != null && dvpgRefQueryResult.getItems() != null
            && dvpgRefQueryResult.getItems().size() == 1) {
         ResourceItem dvpgItem = dvpgRefQueryResult.getItems().get(0);
         // The item's key is the port group's managed object reference, which the getters below
         // need.
         ManagedObjectReference dvpgRef = (ManagedObjectReference) dvpgItem.getKey();
         DvPortgroupPropertiesAndPolicyData result = new DvPortgroupPropertiesAndPolicyData();
         result.properties = getDvPortgroupProperties(dvpgRef);
         result.policy = getDvPortgroupPolicies(dvpgRef);
         // Boolean.TRUE.equals turns a missing or null value into false instead of failing on
         // unboxing.
         result.isUplink = Boolean.TRUE.equals(dvpgItem.get(IS_UPLINK_PORTGROUP_PROP));
         return result;
      }

      return null;
   }

}
