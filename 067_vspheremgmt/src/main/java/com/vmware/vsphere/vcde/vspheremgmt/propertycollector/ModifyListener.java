package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Listener for <em>objectModified</em>.
 */

public interface ModifyListener {
    /**
     * Notify this action listener that a property with the given {@code propertyName} and {@code propertyValue} on the
     * given {@code moRef} has been modified.
     * @param moRef {@link ManagedObjectReference} of the <em>objectModified</em>.
     * @param propertyName {@link String} name of the property changed.
     * @param propertyValue new value of the property changed.
     * @param op {@link PropertyCollector.Change.Op} enum describing what type of change happened to the property.
     */
    void objectModified(ManagedObjectReference moRef,
                        String propertyName,
                        Object propertyValue,
                        PropertyCollector.Change.Op op);

}
