package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends each invocation with an operation id, so that the server's log lines of
 * the call can be told from the client's: the prefix of the current request
 * (and the thread's custom prefix), then a number of the call. The id goes into
 * the request context and, for the interceptors, into the invocation context,
 * both under {@link #OPERATION_ID_KEY}.
 */
public class OpIdContextHandler implements ManagedObjectContextHandler {
   /** The key of the operation id. */
   public static final String OPERATION_ID_KEY = "operationID";

   private static final AtomicLong COUNTER = new AtomicLong();

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext invocationContext) {
      StringBuilder opId = new StringBuilder();
      HttpServletRequest request = SessionUtil.getHttpRequest();
      if (request != null) {
         opId.append(OpIdUtil.getOrGenerateOpIdPrefix(request)).append('-');
      }
      String custom = OpIdUtil.getCustomOpIdPrefix();
      if (custom != null) {
         opId.append(custom).append('-');
      }
      opId.append(Long.toString(COUNTER.incrementAndGet(), 36));
      requestContext.put(OPERATION_ID_KEY, opId.toString());
      invocationContext.putInvocationContextObject(OPERATION_ID_KEY, opId.toString());
   }
}
