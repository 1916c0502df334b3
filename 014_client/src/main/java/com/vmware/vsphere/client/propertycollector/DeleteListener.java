package com.vmware.vsphere.client.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A listener which receives updates when an object is removed from the set of
 * monitored objects.
 *
 */
public interface DeleteListener {
    /**
     * Notifies the listener that the object has been removed from the set of
     * monitored objects.
     *
     * @param object
     *            object being deleted
     */
    public void objectDeleted(ManagedObjectReference object);
}
