/*
 * Describes assigning one physical adapter, named by device on a host, to an uplink and an uplink
 * portgroup key, with a flag for reassignment.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class PnicAssignmentSpec {

    private static final long serialVersionUID = 1L;

    public ManagedObjectReference host;

    public String pnicDevice;

    public String uplinkPortgroupKey;

    public String uplink;

    public boolean isPnicReassigned;
}
