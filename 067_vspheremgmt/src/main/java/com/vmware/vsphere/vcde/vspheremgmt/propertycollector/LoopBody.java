package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

/**
 * The <em>LoopBody</em> interface provides a body method for our event-loop method.
 */
 interface LoopBody {
    /**
     * Main execution method for the event-loop body.
     *
     * @param handle {@link VcVimHandle} handle.
     * @throws Exception if the operation fails.
     */
    void execute(VcVimHandle handle) throws Exception;
}
