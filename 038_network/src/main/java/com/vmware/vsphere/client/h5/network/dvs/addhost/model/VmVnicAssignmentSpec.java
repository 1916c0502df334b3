/*
 * Describes moving one VM network adapter, found by host, VM and device key, to a distributed
 * portgroup, with the VM config change version.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmVnicAssignmentSpec {

    private static final long serialVersionUID = 1L;

    public ManagedObjectReference host;

    public ManagedObjectReference vm;

    public int key;

    public String changeVersion;

    public ManagedObjectReference distributedPortgroupRef;

}
