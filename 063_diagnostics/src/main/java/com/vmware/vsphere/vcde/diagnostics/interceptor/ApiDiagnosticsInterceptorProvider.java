/*
 * Wraps another vAPI provider so each call is timed and tagged with a per-call context. invoke
 * builds a "service.operation" name, starts a stopwatch, stores an ApiCallContext in
 * ApiCallContextHolder and delegates to the wrapped provider. Its finally block logs the duration,
 * records it to the global API_CALLS diagnostics logger and to the holder, then clears the holder.
 * Calls whose names contain login, introspection or diagnostic get no new context but are still
 * timed and recorded.
 */
package com.vmware.vsphere.vcde.diagnostics.interceptor;

import com.google.common.base.Stopwatch;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vsphere.vcde.diagnostics.ApiCallContext;
import com.vmware.vsphere.vcde.diagnostics.ApiCallContextHolder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ApiDiagnosticsInterceptorProvider extends DecoratorApiProvider {

  private static Logger logger = LoggerHelper.getLogger(ApiDiagnosticsInterceptorProvider.class.getName());

  public ApiDiagnosticsInterceptorProvider(ApiProvider decoratedProvider) {
    super(decoratedProvider);
  }

  @Override
  public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
      AsyncHandle<MethodResult> asyncHandle) {
    // String.valueOf and StringBuilder both render null as "null", so a missing service or
    // operation id still yields a name such as "null.get".
    String methodFqn = new StringBuilder(String.valueOf(serviceId)).append(".").append(operationId).toString();
    Stopwatch sw = Stopwatch.createStarted();
    try {
      setApiCallContext(methodFqn, ctx);
      logger.trace("Start invoking API {0}", new Object[]{methodFqn});
      // The stopwatch covers only the time until this call returns, which may come before
      // asyncHandle receives its result.
      super.invoke(serviceId, operationId, input, ctx, asyncHandle);
    } finally {
      sw.stop();
      long elapsed = sw.elapsed(TimeUnit.MILLISECONDS);
      logger.debug("Invoked API {0}: took {1} ms", new Object[]{methodFqn, elapsed});

      DiagnosticsLogger diagnostics =
          DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALLS, "Global");
      // Because this runs in finally, a call whose delegate threw is still sampled.
      diagnostics.addRateSample("invocation", Unit.MILLISECONDS, elapsed);
      ApiCallContextHolder.addRateSample("invocation", Unit.MILLISECONDS, elapsed);
      // Clearing here keeps this call's context from being seen by whatever the holder serves
      // next.
      ApiCallContextHolder.clear();
    }
  }

  private void setApiCallContext(final String apiName, final ExecutionContext ctx) {
    if (shouldExclude(apiName)) {
      return;
    }

    String opId = null;
    ExecutionContext.ApplicationData applicationData = ctx.retrieveApplicationData();
    if (applicationData != null) {
      opId = applicationData.getProperty("opId");
    }

    if (opId == null) {
      // no operation id supplied by the caller, generate one
      opId = "gen-" + UUID.randomUUID().toString();
    }

    logger.trace("setting opId: {0} for api {1}", new Object[]{opId, apiName});
    // Any context left in the holder is dropped before the new one is stored.
    ApiCallContextHolder.clear();
    ApiCallContext apiCtx = new ApiCallContext(apiName, opId);
    ApiCallContextHolder.set(apiCtx);
  }

  private boolean shouldExclude(String apiName) {
    // Matching is a case-sensitive substring test, so "com.x.session.login" is excluded while
    // "com.x.Diagnostics.get" is not.
    return (StringUtils.contains(apiName, "login") || StringUtils.contains(apiName, "introspection")
        || StringUtils.contains(apiName, "diagnostic"));
  }
}
