/*
 * Names the hosts of a request and whether they already belong to the switch, with membership
 * defaulting to false.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsHostsSpec {

    private static final long serialVersionUID = 1L;

    public ManagedObjectReference[] hosts;
    public boolean areMemberHosts = false;

}
