package com.vmware.vsphere.vcde.vspheremgmt.nfc;

import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiClientService;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.auth.VcCredentialStore;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates {@link NfcHandle}s.
 * @see NfcHandle
 */
public class NfcHandleFactory {

   private static final Logger log = LoggerHelper.getLogger(NfcHandleFactory.class.getName());

    @Autowired
    private ListenableFutureFactory listenableFutureFactory;
    @Autowired
    private VcCredentialStore       vcCredentialStore;
    @Autowired
    private VlsiClientService       vlsiClientService;
    private final VcVimHandleFactory  vcVimHandleFactory;

    /**
     * Only this dependency comes through the constructor. The fields above are injected by Spring
     * afterwards, so neither borrow method works before injection completes.
     */
    public NfcHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
        this.vcVimHandleFactory = vcVimHandleFactory;
    }



    /**
     * Methods to create new NFC client connections(NfcHandle) to the default vCenter Server. The calling code should use
     * related {@link NfcHandle} to interact with the vCenter, and close the handle when done.
     * @return NfcHandle
     */
    public NfcHandle borrowNfcHandle() {
        // Every call builds a new NfcHandle with its own client and a borrowed vim handle; nothing
        // is pooled or reused. The caller owns the result and must close it.
        NfcHandle nfcHandle = new NfcHandle(vlsiClientService.getServiceBehaviorContext(), vcCredentialStore.getDefaultServiceLocator(), vcVimHandleFactory, listenableFutureFactory);
        log.trace("borrowNfcHandle called on {0}", new Object[]{nfcHandle.getUri()});
        return nfcHandle;
    }

    /**
     * Overloaded method to create new NFC client connections(NfcHandle) to a vCenter Server. The calling code should use
     * related {@link NfcHandle} to interact with the vCenter, and close the handle when done.
     * @param vcenterGuid guid of the vCenter Server.
     * @return NfcHandle
     */
    public NfcHandle borrowNfcHandle(String vcenterGuid) {
        // The locator comes from the credential store for this guid. The same locator serves both
        // the NFC client and the vim handle borrowed inside NfcHandle.
        ServiceLocator vcenterServiceLocator = vcCredentialStore.getServiceLocator(vcenterGuid);
        NfcHandle nfcHandle = new NfcHandle(vlsiClientService.getServiceBehaviorContext(), vcenterServiceLocator, vcVimHandleFactory, listenableFutureFactory);
        log.trace("borrowNfcHandle called on {0} using {1}", new Object[]{nfcHandle.getUri(), vcenterServiceLocator});
        return nfcHandle;
    }

}
