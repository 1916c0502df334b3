/*
 * Logs outgoing PBM calls to the operation-id logger before they run, tagged with the VC guid
 * given at construction and the call's operation id. beginInvocation stores the start time in
 * nanoseconds in the invocation context under a fixed key, then builds the log line, while
 * completeInvocation does nothing. The logger's level for the invoked method decides between
 * trace, debug or no output.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;

/**
 * Interceptor for logging purposes.
 *
 */
public class PbmInvocationInterceptor
      implements InvocationInterceptor {

   /**
    * Used only to label log lines with the VC this PBM service belongs to.
    */
   private String _vcGuid;

   /**
    * @param vcGuid vcGuid associated with created pbm service.
    */
   public PbmInvocationInterceptor(String vcGuid) {
      _vcGuid = vcGuid;
   }

   private static final Log _opIdLogger = LogUtil.getOpIdLogger();

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vim.vmomi.client.ext.InvocationInterceptor#beginInvocation(com.vmware.vim.vmomi
    * .client.ext.InvocationContext)
    */
   @Override
   public void beginInvocation(InvocationContext invocationContext) {
      long invocationStartInNanos = System.nanoTime();
      invocationContext.putInvocationContextObject("#invocation.start#",
         invocationStartInNanos);
      logInvocation(invocationContext);
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vim.vmomi.client.ext.InvocationInterceptor#completeInvocation(com.vmware.vim.vmomi
    * .client.ext.InvocationContext, boolean)
    */
   @Override
   public void completeInvocation(InvocationContext invocationContext, boolean completionStatus) {
   }

   /**
    * Retrieve the operation id.
    *
    * @param invocationContext
    * @return The operation id or {@code null} if missing.
    */
   private Object getOpId(InvocationContext invocationContext) {
      // Null when the context has no operationID entry, and the message then shows 'null'.
      Object opId = invocationContext.getInvocationContextObject("operationID");
      return opId;
   }

   /**
    * Log the invocation
    *
    * @param invocationContext
    */
   private void logInvocation(InvocationContext invocationContext) {
      final Method method = invocationContext.getMethod().getMethod();
      final LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
      // Returning before building the message skips the string and signature work for methods that
      // are not logged.
      if (logLevel == LogUtil.LogLevel.OFF) {
         return;
      }
      final Object opId = getOpId(invocationContext);
      // 200 is only the initial capacity, and the builder grows if the signature is longer.
      final StringBuilder msg = new StringBuilder(200);
      final String methodSignature = ReflectionUtil.getBasicSignatureInfo(method);
      msg.append("Invoking method '").append(methodSignature).append("' for VC ").append(_vcGuid)
            .append(" for opId '").append(opId).append("' (").append(getClass().getName())
            .append(')');
      // Any level other than OFF and TRACE is written at debug.
      if (logLevel == LogUtil.LogLevel.TRACE) {
         _opIdLogger.trace(msg);
      } else {
         _opIdLogger.debug(msg);
      }
   }

}
