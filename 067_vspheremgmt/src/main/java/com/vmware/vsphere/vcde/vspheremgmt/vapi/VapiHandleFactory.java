/*
 * Spring service that produces VapiHandle instances for a given server GUID. borrow resolves the
 * CLS service endpoint through GlobalLookupManager, opens a protocol connection using the key
 * store and a shared client configuration, and then hands the connection to initializeVapiHandle.
 * That method obtains a SAML security context, puts it into a StubConfiguration and wraps
 * everything in a VapiHandle. If that step fails, the connection is disconnected before the error
 * propagates.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.VapiConfigBase;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.lookup.CisEndPointType;
import com.vmware.vcde.common.services.lookup.GlobalLookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VapiHandleFactory {

    private static final Logger logger = LoggerHelper.getLogger(VapiHandleFactory.class);
    private VSphereKeyStore vSphereKeyStore;
    private AuthenticationUtil authenticationUtil;
    private ListenableFutureFactory listenableFutureFactory;
    /**
     * Field-injected, so it is only set after the constructor runs; this is why the client
     * configuration is built lazily instead of in the constructor.
     */
    @Autowired
    @Qualifier("vapiHandleThreadPoolExecutor")
    private ExecutorService executor;
    private ProtocolFactory protocolFactory;
    private ClientConfiguration clientConfiguration;
    private GlobalLookupManager globalLookupManager;

    @Autowired
    public VapiHandleFactory(
            VSphereKeyStore vSphereKeyStore,
            AuthenticationUtil authenticationUtil,
            ListenableFutureFactory listenableFutureFactory,
            GlobalLookupManager globalLookupManager) {
        this.vSphereKeyStore = vSphereKeyStore;
        this.authenticationUtil = authenticationUtil;
        this.listenableFutureFactory = listenableFutureFactory;
        this.globalLookupManager = globalLookupManager;
        this.protocolFactory = new ProtocolFactory();
    }

    /**
     * synchronized so concurrent first borrows build a single ClientConfiguration that all later
     * calls reuse.
     */
    private synchronized ClientConfiguration getClientConfiguration() {
        if (this.clientConfiguration == null) {
            this.clientConfiguration = new ClientConfiguration.Builder()
                    .setExecutor(this.executor)
                    .getConfig();
        }
        return this.clientConfiguration;
    }

    /**
     * Each call opens a new connection; the returned handle owns it, and its doClose is what
     * disconnects it.
     */
    public VapiHandle borrow(String vcServerGuid, ExecutionContext executionContext) {
        ServiceRegistration.Endpoint clsSvcEndpoint = globalLookupManager.getClsServiceEndpoint(
                vcServerGuid,
                CisEndPointType.CLS.getType());
        URI serviceUrl = clsSvcEndpoint.getUrl();

        ProtocolConnection connection = VapiConfigBase.getConnection(
                serviceUrl,
                vSphereKeyStore,
                protocolFactory,
                getClientConfiguration());
        return initializeVapiHandle(connection, executionContext, serviceUrl, vcServerGuid);
    }

    private VapiHandle initializeVapiHandle(
            ProtocolConnection connection,
            ExecutionContext executionContext,
            URI serviceUrl,
            String vcServerGuid) {

        try {
            // Authentication can fail here, after the connection is already open, which is why the
            // whole setup is inside the try.
            ExecutionContext.SecurityContext samlSecurityContext = authenticationUtil.getSamlSecurityContext(
                    executionContext, vcServerGuid);

            StubConfiguration config = new StubConfiguration();
            config.setSecurityContext(samlSecurityContext);

            StubFactory stubFactory = new StubFactory(connection.getApiProvider());
            return new VapiHandle(stubFactory, connection, config, listenableFutureFactory);
        } catch (Exception e) {
            // Logged with the service URL before any rethrow, so the endpoint is recorded even
            // when the error is converted.
            logger.error(e, "Failed to initialize vapi handle for service: {0}", serviceUrl);

            // Disconnecting here keeps a failed setup from leaving an open connection with no
            // handle to close it.
            if (connection != null) {
                connection.disconnect();
            }

            // Runtime exceptions keep their original type for callers.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                // Checked exceptions are reported as ServiceUnavailable
                throw VapiErrorBuilder.build(ServiceUnavailable.class, MessageKeys.internal_error);
            }
        }
    }
}
