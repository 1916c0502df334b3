package com.vmware.vise.vim.commons.vmomi.response;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The result interceptor of the platform's vmomi clients: results pass as they
 * are, faults are logged (at debug level) with the method that raised them.
 * Clients whose results need more (e.g. the server guid set on references)
 * extend it.
 */
public class ResultInterceptorImpl implements ResultInterceptor {
   private static final Log _logger = LogFactory.getLog(ResultInterceptorImpl.class);

   @Override
   public Object handleReturnVal(Object returnVal, InvocationContext context) {
      return returnVal;
   }

   @Override
   public Exception handleSoapFault(Exception fault, InvocationContext context) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Fault of " + (context.getMethod() != null ? context.getMethod() : "a call")
               + ": " + fault);
      }
      return fault;
   }
}
