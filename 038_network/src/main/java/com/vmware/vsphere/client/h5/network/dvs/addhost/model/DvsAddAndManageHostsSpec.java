/*
 * Carries a whole add-or-manage-hosts request: the switch config version, the host lists, whether
 * those hosts are members, and the physical, virtual and VM adapter assignment specs.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddAndManageHostsSpec {

    private static final long serialVersionUID = 1L;

    public String dvsConfigVersion;
    public ManagedObjectReference[] hosts;
    public ManagedObjectReference[] hostsToMutate;
    public boolean areMemberHosts;
    public PnicAssignmentSpec[] pnicAssignmentSpecs;
    public VnicAssignmentSpec[] vnicAssignmentSpecs;
    public VmVnicAssignmentSpec[] vmVnicAssignmentSpecs;
}
