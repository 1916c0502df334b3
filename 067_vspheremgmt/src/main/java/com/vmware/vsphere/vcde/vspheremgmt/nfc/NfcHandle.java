package com.vmware.vsphere.vcde.vspheremgmt.nfc;

import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcde.common.services.AutoCloseableFutureCallback;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vim.binding.nfc.NfcManager;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.FutureInvocationInterceptor;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Future;

/**
 * Abstraction of an {@link com.vmware.vim.vmomi.client.Client} connected to a vCenter's "NFC" service, valid for a given
 * {@link com.vmware.vim.binding.vim.ServiceLocator}: <pre><code>
 *    {@link com.vmware.vim.vmomi.client.Client} client = nfcHandle.getClient();
 *    </code></pre>
 * Create Java proxies to the vCenter object model with {@link com.vmware.vim.vmomi.client.Client#createStub
 * Client.createStub()}.
 * <em>Close the NfcHandle when done with it.</em>
 * @see NfcHandleFactory
 */

public class NfcHandle implements AutoCloseableFutureAware {

    private final Client                     client;
    private final VcVimHandle                vcVimHandle;
    private final AutoCloseableFutureCallback autoCloseableFutureCallback;


    /**
     * Constructs new <em>NfcHandle</em> using the parameters.
     * @param serviceBehaviorContext {@link com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext}.
     * @param nfcServiceLocator {@link com.vmware.vim.binding.vim.ServiceLocator} to the vCenter.
     * @param vcVimHandleFactory {@link VcVimHandleFactory}.
     * @param listenablefutureFactory {@link ListenableFutureFactory}.
     */
    public NfcHandle(VlsiServiceBehaviorContext serviceBehaviorContext,
                     ServiceLocator nfcServiceLocator,
                     VcVimHandleFactory vcVimHandleFactory,
                     ListenableFutureFactory listenablefutureFactory) {
        // Created first because close() delegates to this callback and doClose() is the worker
        // that does the actual cleanup.
        autoCloseableFutureCallback = new AutoCloseableFutureCallback(this,listenablefutureFactory);
        client = new NfcVlsiServiceBehaviorImpl(serviceBehaviorContext, nfcServiceLocator).createClient(Collections.emptyMap());
        // The borrowed vim handle is held for the whole life of this handle, since the NFC session
        // below reuses its session id. It is released in doClose(), or at once if construction fails.
        VcVimHandle borrowedHandle = null;
        try {
            borrowedHandle = vcVimHandleFactory.borrow(nfcServiceLocator);
            // reuse the session of the vim connection for the NFC client
            Session vimSession = borrowedHandle.getSvc().getClient().getBinding().getSession();
            assert vimSession != null;
            // The NFC binding gets a new session built on the vim session id, so NFC calls run under
            // the existing vim login without a separate login.
            Session nfcSession = client.getBinding().createSession(vimSession.getId());
            client.getBinding().setSession(nfcSession);
            // Done last so the interceptor sees a client whose session is already set.
            FutureInvocationInterceptor.setClientInterceptor(getClient(), this);
        } catch (RuntimeException | Error e) {
            if (borrowedHandle != null) {
                try {
                    borrowedHandle.close();
                } catch (Exception closeException) {
                    // ignore since construction has already failed
                }
            }
            client.shutdown();
            throw e;
        }
        vcVimHandle = borrowedHandle;
    }

    /**
     * Get the URI of this NFC service.
     * @return Uri of the NFC service.
     */
    public URI getUri() {
        return client.getBinding().getEndpointUri();
    }

    /**
     * Get the VMOMI client. Exposed to permit vSphere MO access.
     * @return VMOMI client.
     */
    public Client getClient() {
        return client;
    }

    /**
     * Gets NfcManager for use on the NFC service. {@link NfcManager}.
     * @return NfcManager.
     */
    public NfcManager getNfcManager() {
        // The reference uses the WSDL type name of NfcManager with the fixed value "nfcManager".
        // Each call builds a new stub.
        ManagedObjectReference abstractNfcManagerMo = new ManagedObjectReference(VmodlTypeMap.Factory.getTypeMap().getVmodlType(NfcManager.class).getWsdlName(), "nfcManager");
        return getClient().createStub(NfcManager.class, abstractNfcManagerMo);
    }

    /**
     * Close and cleanup NfcHandle.
     */
    public void close() {
        autoCloseableFutureCallback.close();
    }

    /**
     * Worker method to perform cleanup during {@link #close()}.
     */
    public void doClose() {
        try {
            // A failure here is swallowed so that client.shutdown() below always runs.
            vcVimHandle.close();
        } catch (Exception e) {
            // ignore since we're done with VcVimHandle anyway
        }
        client.shutdown();
    }

    /**
     * Registers the given {@link Future} with the close callback of this handle.
     * @param future {@link Future}.
     */
    @Override
    public void registerFuture(Future<?> future) {
        autoCloseableFutureCallback.registerFuture(future);
    }
}
