package com.vmware.vsphere.client.propertycollector;

import com.vmware.vsphere.client.VimServiceInstanceContentAccessor;

/**
 * Defines the execution logic of a single loop iteration.
 */
interface LoopBody {

    /**
     * Execute some functionality.
     *
     * @param instanceContent
     *            {@link VimServiceInstanceContentAccessor} for easy access to
     *            vSphere objects from the ServiceInstanceContent
     * @exception Exception
     *                Any exception with the iteration
     */
    public void execute(VimServiceInstanceContentAccessor instanceContent)
            throws Exception;
}
