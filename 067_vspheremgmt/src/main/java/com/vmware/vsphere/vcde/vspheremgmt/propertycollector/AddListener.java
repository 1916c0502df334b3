package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Listener for <em>objectAdded</em>.
 */

public interface AddListener {
    /**
     * Notify this action listener that the given {@code moRef} has been added with the given {@code vmwSysId}.
     * @param moRef     {@link ManagedObjectReference} of the <em>objectAdded</em>.
     * @param vmwSysId  Managed Object vmwSysId of the <em>objectAdded</em>.
     */
    void objectAdded(ManagedObjectReference moRef, String vmwSysId);
}
