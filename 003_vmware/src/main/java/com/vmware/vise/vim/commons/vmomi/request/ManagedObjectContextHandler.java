package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Adds what one invocation of a vmomi client is sent with (a cookie, the
 * operation id, ...) to its request context or its invocation context.
 */
public interface ManagedObjectContextHandler {
   void handle(RequestContextImpl requestContext, InvocationContext invocationContext);
}
