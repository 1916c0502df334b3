/*
 * Data-service property provider that serves two properties in the "createdvpg" namespace for
 * distributed switch objects. These are the settings data and the policies model used when
 * creating a portgroup. Each method fetches a binding data class for the switch reference through
 * the injected query binding service. It then passes the fetched object to a parser that shapes it
 * into the client model. The provider keeps no state beyond that service.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupPoliciesModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupPolicyData;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupPropertiesData;

public class CreateDvPortgroupPropertyProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;

   public CreateDvPortgroupPropertyProvider(QueryBindingService queryBindingService) {
      this._queryBindingService = queryBindingService;
   }

   @SuppressWarnings("unused")
   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "createdvpg", property = "settingsdata")
   public CreateDvPortgroupProperties getDvPortgroupProperties(ManagedObjectReference dvsRef) {
      // The fetched data may be null; the parser returns an empty model in that case.
      CreateDvPortgroupPropertiesData dvPortgroupPropertiesData =
            _queryBindingService.prepare(CreateDvPortgroupPropertiesData.class).fetch(dvsRef);

      return CreateDvPortgroupParser.getCreateDvPortgroupProperties(dvPortgroupPropertiesData);
   }

   @SuppressWarnings("unused")
   @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" }, propertyNamespace = "createdvpg", property = "policiesModel")
   public CreateDvPortgroupPoliciesModel getCreateDvpgPoliciesModel(ManagedObjectReference dvsRef) {
      // One fetch supplies every policy below; defaultPortConfig feeds all five parser calls, so
      // each policy model starts from the switch's default port settings.
      CreateDvPortgroupPolicyData createDvPortgroupPolicyData =
            _queryBindingService.prepare(CreateDvPortgroupPolicyData.class).fetch(dvsRef);

      CreateDvPortgroupPoliciesModel createDvPortgroupPoliciesModel = new CreateDvPortgroupPoliciesModel();

      // The security model also takes whether MAC learning is supported.
      createDvPortgroupPoliciesModel.securityPolicyModel =
            DvPortgroupPolicyParser.getSecurityPolicyModel(createDvPortgroupPolicyData.defaultPortConfig,
                  createDvPortgroupPolicyData.macLearningSupported);

      // Teaming and failover combine the default port config with the uplink port names, LACP
      // group configs and load-balancing modes of the switch.
      createDvPortgroupPoliciesModel.failoverPolicyModel =
            DvPortgroupPolicyParser.getTeamingAndFailoverPolicy(createDvPortgroupPolicyData.defaultPortConfig,
                  createDvPortgroupPolicyData.uplinkPortNames, createDvPortgroupPolicyData.lacpGroupConfigs,
                  createDvPortgroupPolicyData.loadBalancingModes);
      createDvPortgroupPoliciesModel.trafficShapingPolicyModel =
            DvPortgroupPolicyParser.getTrafficShapingPolicies(createDvPortgroupPolicyData.defaultPortConfig);

      // The monitoring model is built from the IPFIX part of the port config together with the
      // switch's IPFIX capability.
      createDvPortgroupPoliciesModel.monitoringPolicyModel =
            DvPortgroupPolicyParser.getIpfixPolicy(createDvPortgroupPolicyData.defaultPortConfig,
                  createDvPortgroupPolicyData.ipfixCapability);

      createDvPortgroupPoliciesModel.miscPolicyModel =
            DvPortgroupPolicyParser.getPortBlockedPolicyModel(createDvPortgroupPolicyData.defaultPortConfig);
      return createDvPortgroupPoliciesModel;
   }

}
