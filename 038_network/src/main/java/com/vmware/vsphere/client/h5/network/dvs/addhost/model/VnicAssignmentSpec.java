/*
 * Describes moving one host virtual adapter, named by device, to a standard portgroup by name or a
 * distributed portgroup by reference, with a change version.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VnicAssignmentSpec {

    private static final long serialVersionUID = 1L;

    public ManagedObjectReference host;

    public String vnicDevice;

    public String changeVersion;

    public String standardPortgroupName;

    public ManagedObjectReference distributedPortgroupRef;
}
