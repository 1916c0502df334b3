/*
 * Query binding that loads, for one HostSystem, its numeric sensor readings, hardware system info,
 * BIOS info and the reference to its health status system, each field filled from the property
 * path in its annotation.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.NumericSensorInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostHardwareHealthData extends IdentifiableQueryBinding {

    @Property("HostSystem/runtime/healthSystemRuntime/systemHealthInfo/numericSensorInfo")
    public NumericSensorInfo[] numericSensorsInfo;

    @Property("HostSystem/hardware/systemInfo")
    public SystemInfo systemInfo;

    @Property("HostSystem/hardware/biosInfo")
    public BIOSInfo biosInfo;

    @Property("HostSystem/configManager/healthStatusSystem")
    public ManagedObjectReference healthStatusSystem;
}
