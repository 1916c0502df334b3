/*
 * Wraps an SPBM client that reuses the session of a borrowed VIM handle: the VIM session id is
 * passed as request data when the client is created. doClose releases the borrowed VIM handle and
 * shuts down the client together. close delegates to the AutoCloseableFutureCallback, which also
 * receives each future registered on this handle. If construction fails after the borrow, the VIM
 * handle is closed before the exception propagates.
 */
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcde.common.services.AutoCloseableFutureCallback;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.FutureInvocationInterceptor;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Handle to the SPBM service that borrows a {@link VcVimHandle} and uses its session for the
 * SPBM client.
 *
 */
public class SpbmHandle implements AutoCloseableFutureAware {

    private final Client client;
    private final VcVimHandle vcVimHandle;
    private AutoCloseableFutureCallback autoCloseableFutureCallback;

    public SpbmHandle(VlsiServiceBehaviorContext context, ServiceLocator serviceLocator,
            VcVimHandleFactory vcVimHandleFactory,
            ListenableFutureFactory listenableFutureFactory) {
        // The callback is created before the VIM handle is borrowed, so a failure here leaves
        // nothing to return.
        this.autoCloseableFutureCallback = new AutoCloseableFutureCallback(this,
                listenableFutureFactory);
        this.vcVimHandle = vcVimHandleFactory.borrow();
        try {
            Session vimSession = vcVimHandle.getSvc().getClient().getBinding().getSession();
            Map<String, Object> requestData = new HashMap<>();
            // The VIM session id is handed to the SPBM client under the "vcSessionCookie" key.
            requestData.put("vcSessionCookie", vimSession.getId());
            this.client = new SpbmVlsiServiceBehaviorImpl(context, serviceLocator)
                    .createClient(requestData);
            // This must follow the client assignment, because getClient returns the field that was
            // just set.
            FutureInvocationInterceptor.setClientInterceptor(this.getClient(),
                    this);
        } catch (RuntimeException | Error e) {
            try {
                this.vcVimHandle.close();
            } catch (Exception closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
    }

    public URI getUri() {
        return this.client.getBinding().getEndpointUri();
    }

    public Client getClient() {
        return client;
    }

    public void close() {
        this.autoCloseableFutureCallback.close();
    }

    /**
     * The VIM handle is closed first and its failures are swallowed, so client.shutdown still
     * runs.
     */
    public void doClose() {
        try {
            this.vcVimHandle.close();
        } catch (Exception e) {
            // Failures while closing the VIM handle are ignored.
        }
        this.client.shutdown();
    }

    @Override
    public void registerFuture(Future<?> future) {
        this.autoCloseableFutureCallback.registerFuture(future);
    }

}
