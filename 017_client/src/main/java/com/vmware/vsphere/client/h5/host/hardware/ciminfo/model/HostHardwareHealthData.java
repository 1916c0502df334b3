/*
 * Query binding that maps one HostSystem's health-related properties onto public fields, each
 * filled from the property path named in its annotation. It extends IdentifiableQueryBinding, so
 * each result is tied to a host identity.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HardwareStatusInfo;
import com.vmware.vim.binding.vim.host.NumericSensorInfo;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostHardwareHealthData extends IdentifiableQueryBinding {

    @Property("HostSystem/runtime/healthSystemRuntime/systemHealthInfo/numericSensorInfo")
    public NumericSensorInfo[] numericSensorsInfo;

    @Property("HostSystem/configManager/healthStatusSystem")
    public ManagedObjectReference healthStatusSystem;
    
    @Property("HostSystem/runtime/healthSystemRuntime/hardwareStatusInfo/storageStatusInfo")
    public HardwareStatusInfo.StorageStatusInfo[] storageStatusInfo;

    @Property("HostSystem/runtime/healthSystemRuntime/hardwareStatusInfo/dpuStatusInfo")
    public HardwareStatusInfo.DpuStatusInfo[] dpuStatusInfo;

    /**
     * Marked transient, so default Java serialization of this object leaves the service info out.
     */
    @Property("HostSystem/config/service")
    public transient ServiceInfo serviceInfo;
}
