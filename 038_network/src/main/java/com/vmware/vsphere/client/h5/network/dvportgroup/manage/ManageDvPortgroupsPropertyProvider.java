/*
 * Serves the port-group policy data of a distributed switch as a queryable property. The one
 * provider method fetches the raw policy data for the given switch reference through the query
 * binding service. It then passes that data to ManageDvPortgroupsParser, which builds the returned
 * model.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvportgroup.manage.model.DvpgPoliciesModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.manage.model.ManageDvPortgroupsPolicyData;

/**
 * Property provider to get the policy data for a DVS.
 */
public class ManageDvPortgroupsPropertyProvider implements PropertyProviderBean {
    private final QueryBindingService _queryBindingService;

    public ManageDvPortgroupsPropertyProvider(QueryBindingService queryBindingService) {
        _queryBindingService = queryBindingService;
    }

    /**
     * Registered for both switch types under namespace manageDvpg as property policiesData, so
     * queries for that property on a switch are answered here.
     */
    @ModelMetadata(type = { "DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch" },
            propertyNamespace = "manageDvpg", property = "policiesData")
    public DvpgPoliciesModel getManagePortgroupsPolicyData(ManagedObjectReference dvsRef) {
        // The fetched object goes to the parser unchanged, and the parser reads its fields without
        // first checking it for null.
        ManageDvPortgroupsPolicyData manageDvpgPolicyData =
                _queryBindingService
                .prepare(ManageDvPortgroupsPolicyData.class)
                .fetch(dvsRef);

        return ManageDvPortgroupsParser.getPoliciesData(manageDvpgPolicyData);
    }
}
