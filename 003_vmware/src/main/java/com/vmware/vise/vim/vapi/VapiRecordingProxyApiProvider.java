package com.vmware.vise.vim.vapi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records the vAPI operations it is given (service, operation, operation id)
 * in its log, at info level; carries out none of them.
 */
public class VapiRecordingProxyApiProvider implements ApiProvider {
   private static final Log _logger = LogFactory.getLog(VapiRecordingProxyApiProvider.class);

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      if (_logger.isInfoEnabled()) {
         ExecutionContext.ApplicationData data = ctx != null ? ctx.retrieveApplicationData() : null;
         _logger.info("vAPI call " + serviceId + "." + operationId + " (opId "
               + (data != null ? data.getProperty(VapiUtil.OP_ID_KEY) : null) + ")");
      }
      asyncHandle.setResult(MethodResult.newResult(null));
   }
}
