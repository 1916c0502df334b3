package com.vmware.vsphere.client.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * A listener which receives updates when an object is modified.
 *
 */
public interface ModifyListener {
    /**
     * Notifies the listener that the named object has been modified.
     *
     * @param object
     *            object being modified
     * @param name
     *            object's display name
     * @param obj
     *            modified attribute value
     * @param op
     *            update operation
     */
    public void objectModified(ManagedObjectReference object, String name,
            Object obj, PropertyCollector.Change.Op op);
}
