/*
 * Records one VM network adapter, named by host, VM and device key, and its target distributed
 * port group; DvsAddAndManageHostsSpec carries an array of these.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * VM vnic assignment spec
 */
@Dto
public class VmVnicAssignmentSpec {

   public ManagedObjectReference host;

   public ManagedObjectReference vm;

   public int key;

   public String changeVersion;

   public ManagedObjectReference distributedPortgroupRef;
}
