package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Listener for <em>objectDeleted</em>.
 */

public interface DeleteListener {
    /**
     * Notify this action listener that the given {@code moRef} has been deleted.
     * @param moRef {@link ManagedObjectReference} of the <em>objectDeleted</em>.
     */
    void objectDeleted(ManagedObjectReference moRef);

}
