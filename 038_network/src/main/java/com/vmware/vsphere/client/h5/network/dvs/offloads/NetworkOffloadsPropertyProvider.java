/*
 * Answers whether network offloads are on, both for a switch and for a portgroup. For a switch the
 * flag is derived from the offload spec id and the DPU capability, and for a portgroup it is read
 * from the parent switch through DvpgOffloadsData.
 */
package com.vmware.vsphere.client.h5.network.dvs.offloads;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.h5.network.util.NetworkOffloadUtil;

public class NetworkOffloadsPropertyProvider {
    public static final String OFFLOAD_SPEC_ID_NONE = "NONE";
    private final QueryBindingService _queryBindingService;

    public NetworkOffloadsPropertyProvider(QueryBindingService queryBindingService) {
        _queryBindingService = queryBindingService;
    }

    /**
     * Derived from two switch properties, and the actual rule lives in
     * NetworkOffloadUtil.isNetworkOffloadEnabled.
     */
    @DerivedProperty("VmwareDistributedVirtualSwitch/networkOffloadsEnabled")
    public static boolean networkOffloadsEnabled(
            @SourceProperty("VmwareDistributedVirtualSwitch/config/networkOffloadSpecId")
                    String networkOffloadSpecId,
            @SourceProperty("VmwareDistributedVirtualSwitch/capability/featuresSupported/dpuCapability")
                    VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability) {
        return NetworkOffloadUtil.isNetworkOffloadEnabled(dpuCapability, networkOffloadSpecId);
    }

    @PropertyProvider("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
    public boolean dvsNetworkOffloadsEnabled(Object dvpgRef) {
        DvpgOffloadsData offloadsData = (DvpgOffloadsData) _queryBindingService.prepare(DvpgOffloadsData.class)
                .fetch(dvpgRef);
        // A missing binding or an unset flag is reported as false, so this property never returns
        // null.
        if (offloadsData != null && offloadsData.networkOffloadsEnabled != null) {
            return offloadsData.networkOffloadsEnabled;
        }
        return false;
    }
}
