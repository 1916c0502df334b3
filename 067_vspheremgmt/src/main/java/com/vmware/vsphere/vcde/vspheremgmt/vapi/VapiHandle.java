/*
 * Wraps one vAPI protocol connection and a stub configuration so callers can create service stubs
 * that share its security context. Futures created through createTrackedFuture or passed to
 * registerFuture are registered with an AutoCloseableFutureCallback built around this handle.
 * close delegates to that callback, while doClose disconnects the connection.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vcde.common.services.AutoCloseableFutureAware;
import com.vmware.vcde.common.services.AutoCloseableFutureCallback;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;

import java.util.concurrent.Future;

public class VapiHandle implements AutoCloseableFutureAware {

    private StubFactory stubFactory;
    private ProtocolConnection connection;
    private StubConfiguration config;
    private AutoCloseableFutureCallback autoCloseableFutureCallback;

    public VapiHandle(
            StubFactory stubFactory,
            ProtocolConnection connection,
            StubConfiguration config,
            ListenableFutureFactory listenableFutureFactory) {
        this.stubFactory = stubFactory;
        this.connection = connection;
        this.config = config;
        this.autoCloseableFutureCallback = new AutoCloseableFutureCallback(this, listenableFutureFactory);
    }

    public <T extends Service> T getService(Class<T> clazz) {
        // Each call creates a new stub that shares the same connection-backed factory and security
        // context.
        return this.stubFactory.createStub(clazz, this.config);
    }

    public void close() {
        this.autoCloseableFutureCallback.close();
    }

    @Override
    public void registerFuture(Future<?> future) {
        autoCloseableFutureCallback.registerFuture(future);
    }

    public void doClose() {
        // The null check and reset make repeated doClose calls do nothing after the first
        // disconnect.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    /**
     * The future is registered before it is returned, so it is tracked from the moment the caller
     * hands it to an async call.
     */
    public AsyncCallbackFuture createTrackedFuture() {
        AsyncCallbackFuture<?> future = new AsyncCallbackFuture<>();
        registerFuture(future);
        return future;
    }
}
