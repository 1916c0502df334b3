package com.vmware.vsphere.client.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A listener which receives updates when an object is added to the set of
 * monitored objects.
 *
 */
public interface AddListener {
    /**
     * Notifies the listener that the named object has been added to the set of
     * monitored objects.
     *
     * @param object
     *            the object being added
     * @param name
     *            object's display name
     */
    public void objectAdded(ManagedObjectReference object, String name);
}
