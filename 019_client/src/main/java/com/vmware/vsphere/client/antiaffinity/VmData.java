/*
 * Pairs a virtual machine's managed object reference with its name, as a vmodl data object used in
 * anti-affinity group lists.
 */
package com.vmware.vsphere.client.antiaffinity;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class VmData extends DataObjectImpl {
    public static final long serialVersionUID = 1L;

    public ManagedObjectReference moRef;
    public String name;
}
