package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiClientService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A simple factory for handles to the storage policy service.
 */
public class SpbmHandleFactory {
    private static final Logger log = LoggerHelper.getLogger(SpbmHandleFactory.class.getName());

    @Autowired
    private ListenableFutureFactory listenableFutureFactory;

    @Autowired
    private VlsiClientService vlsiClientService;

    private final VcVimHandleFactory vcVimHandleFactory;

    /**
     * The VIM handle factory comes in through the constructor. The other dependencies are
     * field-injected, so they are still null inside it.
     */
    public SpbmHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
        this.vcVimHandleFactory = vcVimHandleFactory;
    }

    /**
     * Borrow a storage policy handle and call
     * {@link com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandle#close()} to return it.
     *
     * @return A policy handle that will have query capabilities.
     */
    public SpbmHandle borrowSpbmHandle() {
        // Each call builds a new handle that borrows a VIM handle. The caller must close it, for
        // example with try-with-resources, to give it back.
        SpbmHandle retval = new SpbmHandle(vlsiClientService.getServiceBehaviorContext(),
                VlsiClientFactory.getServiceLocator(VlsiClientFactory.Service.SPBM), vcVimHandleFactory,
                listenableFutureFactory);
        log.trace("borrowSpsHandle called on {0}", retval.getUri());
        return retval;
    }
}
