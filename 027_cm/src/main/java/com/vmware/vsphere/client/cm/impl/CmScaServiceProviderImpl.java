package com.vmware.vsphere.client.cm.impl;

import com.vmware.vim.vmomi.client.exception.ClientHaltException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.http.impl.HttpProtocolBindingBase;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceManager;
import com.vmware.vise.vim.sca.ScaServiceProvider;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.PropertyCache;

import java.net.URI;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Provides SCA services and installs an interceptor on them so that invocations to
 * servers known to be unreachable are halted, using a property cache to remember them.
 */
public class CmScaServiceProviderImpl implements ScaServiceProvider {
    private static final Log _logger = LogFactory.getLog(CmScaServiceProviderImpl.class);

    /*
     * Services that already have the interceptor installed. Weak keys let an entry go away
     * once the service instance itself is no longer referenced elsewhere.
     */
    private final Object weakHashSetSentinel = new Object();
    private final WeakHashMap<ScaService, Object> _scasWithInterceptor = new WeakHashMap<ScaService, Object>();

    private final ScaConnectionInterceptor _unreachableServerInterceptor;
    ScaServiceManager _manager = null;

    public CmScaServiceProviderImpl(ScaServiceManager manager, PropertyCache<String> unreachableServerCache) {
        _logger.info("instantiated");

        _manager = manager;
        _unreachableServerInterceptor = new ScaConnectionInterceptor(unreachableServerCache);
    }

    @Override
    @type("cm:Server,cm:Service")
    public ScaService getService(URI server) {
        String hostname = getHostname(server);
        ScaService result = _manager.getService(hostname);

        addInterceptorToService(result);
        return result;
    }

    @Override
    @type("cm:Server,cm:Service")
    public ScaService getSolutionService(URI server) {
        String hostname = getHostname(server);
        // Unlike getService, this returns the solution service without installing the interceptor,
        // so calls through it are not halted for unreachable servers.
        return _manager.getSolutionService(hostname);
    }

    private void addInterceptorToService(ScaService service) {
        synchronized (this) {
            // Checked under the lock, since WeakHashMap reads can modify it, and so that two
            // callers cannot both install the interceptor on the same service.
            if (_scasWithInterceptor.containsKey(service)) {
                return;
            }
            // Assumes the client's binding is an HttpProtocolBindingBase; any other binding fails
            // here with a ClassCastException.
            HttpProtocolBindingBase b = (HttpProtocolBindingBase) service.getVmomiClient().getBinding();
            b.setInvocationInterceptor(_unreachableServerInterceptor);

            // Only the key matters; every entry shares the same sentinel value.
            _scasWithInterceptor.put(service, weakHashSetSentinel);
        }

    }

    private String getHostname(URI object) {
        String hostname = CmReferenceUtil.getServerId(object);
        return hostname;
    }

    private static class ScaConnectionInterceptor implements InvocationInterceptor {

        private final Object _sentinelValue = new Object();

        private final PropertyCache<String> _cache;

        ScaConnectionInterceptor(PropertyCache<String> cache) {
            _cache = cache;
        }

        @Override
        public void beginInvocation(InvocationContext context) {
            String serverName = getServerName(context);
            // Halt invocations to servers already marked as unreachable
            Object cachedFlag = _cache.getProperty(serverName, "__singleton");
            // Any non-null cached value counts as unreachable, and the halt lasts as long as the
            // cache keeps the entry.
            if (null != cachedFlag) {
                throw new ClientHaltException();
            }
        }

        @Override
        public void completeInvocation(InvocationContext context, boolean executionSuccessful) {
            if (executionSuccessful) {
                return;
            }

            String serverName = getServerName(context);
            Object unreachable = _cache.getProperty(serverName, "__singleton");
            if (null == unreachable) {
                // A single failed invocation marks the host unreachable, after which
                // beginInvocation halts every call to it.
                _cache.setProperty(serverName, "__singleton", _sentinelValue);
            }
        }

        private static String getServerName(InvocationContext c) {
            // Only the host is used, so endpoints on different ports of one host share one flag.
            return c.getBinding().getEndpointUri().getHost();
        }
    }
}
