/*
 * Carrier holding the single host reference to use as the new reference host.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ChangeReferenceHostSpec {
    public ManagedObjectReference host;
}
