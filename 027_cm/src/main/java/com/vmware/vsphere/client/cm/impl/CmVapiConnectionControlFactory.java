/*
 * Guards vAPI calls to each endpoint by rejecting calls to nodes marked unreachable and by capping
 * how many calls may be in flight to one node at a time. getControlForEndpoint returns a
 * per-endpoint control, and its getApiProvider wraps the real provider in a ThrottlingApiProvider.
 * That provider passes each admitted call a RequestCountingAsyncHandle, which frees the slot when
 * the call finishes. retryOnError decides whether a failed call is retried, and it marks a node as
 * unreachable when the call times out. Every control shares the unreachable-servers cache and the
 * per-node counter map.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vise.vim.vapi.VapiConnectionControl;
import com.vmware.vise.vim.vapi.VapiConnectionManagerRegistry;
import com.vmware.vsphere.client.cm.NodeInaccessibleHaltException;
import com.vmware.vsphere.client.cm.util.PropertyCache;

import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Creates the {@link VapiConnectionControl}s that are used by the CM plugin.
 * 
 * This component implements a retry policy for the vAPI calls, detects
 * timeouts and throttles subsequent calls.
 */
public class CmVapiConnectionControlFactory implements VapiConnectionManagerRegistry.ControlFactory<String> {
   private static final Log _logger = LogFactory.getLog(CmVapiConnectionControlFactory.class);
   private final PropertyCache<String> _unreachableServersCache;
   /**
    * In-flight call counts keyed by server name, shared by all providers and handles. Entries are
    * created on first use and are never removed.
    */
   private final ConcurrentMap<String, AtomicInteger> _requestsPerNode;
   private final int _maxRequestsPerNode;
   /**
    * Stored under the "__singleton" property of a server in the cache; any non-null value there
    * means the server is treated as unreachable.
    */
   private final Object _sentinelValue = new Object();

   /**
    * Creates the throttling connection factory.
    * 
    * @param unreachableServersCache
    *       cache storing the unreachable servers.
    * @param maxRequestPerNode
    *       Max simultaneous requests to one node.
    */
   public CmVapiConnectionControlFactory(PropertyCache<String> unreachableServersCache, int maxRequestPerNode) {
      Validate.notNull(unreachableServersCache);
      Validate.isTrue(maxRequestPerNode > 0, "Max requests per node should be positive");

      _unreachableServersCache = unreachableServersCache;
      _requestsPerNode = new ConcurrentHashMap<String, AtomicInteger>();
      _maxRequestsPerNode = maxRequestPerNode;
   }

   @Override
   public VapiConnectionControl getControlForEndpoint(String endpoint) {
      return new SingleNodeThrottlingConnectionControl(endpoint);
   }

   /**
    * The containsKey check skips allocation once the counter exists. putIfAbsent makes racing
    * first callers agree on one AtomicInteger, so the final get returns the instance that won, not
    * necessarily the one created here.
    */
   private AtomicInteger getRequestCountForNode(String nodeUrl) {
      if (!_requestsPerNode.containsKey(nodeUrl)) {
         _requestsPerNode.putIfAbsent(nodeUrl, new AtomicInteger(0));
      }

      return _requestsPerNode.get(nodeUrl);
   }

   private class SingleNodeThrottlingConnectionControl implements VapiConnectionControl {
      private static final int MAX_REAUTHENTICATION_ATTEMPTS = 1;

      private final String _serverName;

      private SingleNodeThrottlingConnectionControl(String serverName) {
         _serverName = serverName;
      }

      @Override
      public boolean retryOnError(RuntimeException e, RetryPolicy.RetryContext retryContext, int invocationAttempt) {
         boolean retry = false;

         if (e instanceof Unauthenticated) {
            // With the limit at 1, a re-authentication retry happens only when invocationAttempt
            // is below 1, so later Unauthenticated failures are returned to the caller.
            retry = (invocationAttempt < MAX_REAUTHENTICATION_ATTEMPTS);
         } else if (e instanceof TransportProtocolException) {
            Throwable exceptionCause = e.getCause();

            // Timeouts are never retried; they only mark the server. The null check means only the
            // first timeout after the mark is cleared logs a warning and writes the mark.
            if (exceptionCause instanceof SocketTimeoutException
                  || exceptionCause instanceof ConnectTimeoutException) {
               // Mark the server as unreachable so that subsequent calls are throttled
               if (_unreachableServersCache.getProperty(_serverName, "__singleton") == null) {
                  _logger.warn("Received timeout exception, will throttle subsequent calls", exceptionCause);
                  _unreachableServersCache.setProperty(_serverName, "__singleton", _sentinelValue);
               }
            }
         }

         // Any exception other than Unauthenticated ends with false.
         return retry;
      }

      @Override
      public ApiProvider getApiProvider(ApiProvider originalProvider) {
         return new ThrottlingApiProvider(originalProvider, _serverName);
      }
   };

   private class ThrottlingApiProvider implements ApiProvider {
      private final ApiProvider _nestedProvider;
      private final String _serverName;

      private ThrottlingApiProvider(ApiProvider nestedProvider, String serverName) {
         _nestedProvider = nestedProvider;
         _serverName = serverName;
      }

      @Override
      public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> handle) {
         // Report an error to the client if the node is unavailable.
         if (_unreachableServersCache.getProperty(_serverName, "__singleton") != null) {
            handle.setError(new NodeInaccessibleHaltException(_serverName));
            return;
         }

         // Incrementing before the check gives each concurrent caller a distinct count. With a
         // limit of 5, a sixth simultaneous call sees 6, is rejected, and decrements the count
         // back to 5.
         int requestCount = getRequestCountForNode(_serverName).incrementAndGet();

         if (requestCount <= _maxRequestsPerNode) {
            // The slot taken above is released by the wrapping handle when the call reports a
            // result or an error.
            _nestedProvider.invoke(serviceId, operationId, input, ctx, new RequestCountingAsyncHandle(handle,
                  _serverName));
         } else {
            // Undoes the increment so a rejected call does not hold a slot.
            requestCount = getRequestCountForNode(_serverName).decrementAndGet();

            // If there are a lot of other requests going to the server, report an error to the UI
            handle.setError(new RuntimeException("Too many requests for node."));
         }

         return;
      }
   }

   private class RequestCountingAsyncHandle extends AsyncHandle<MethodResult> {
      private final AsyncHandle<MethodResult> _originalHandle;
      private final String _serverName;

      private RequestCountingAsyncHandle(AsyncHandle<MethodResult> originalHandle, String serverName) {
         _originalHandle = originalHandle;
         _serverName = serverName;
      }

      @Override
      public void updateProgress(DataValue value) {
         // Progress updates do not finish a call, so the count is left unchanged.
         _originalHandle.updateProgress(value);
      }

      @Override
      public void setResult(MethodResult methodResult) {
         // Releases the slot before forwarding, so a caller that issues a new call from inside the
         // callback sees the freed capacity.
         getRequestCountForNode(_serverName).decrementAndGet();
         _originalHandle.setResult(methodResult);
         return;
      }

      @Override
      public void setError(RuntimeException e) {
         getRequestCountForNode(_serverName).decrementAndGet();
         _originalHandle.setError(e);
         return;
      }
   }
}
