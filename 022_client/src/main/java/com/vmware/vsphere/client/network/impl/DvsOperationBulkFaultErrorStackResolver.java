/*
 * Turns a DvsOperationBulkFault into an ErrorStack tree whose root carries the fault message and
 * whose children hold one stack per host fault. Each child is built by the ErrorReportService,
 * then tagged with its host reference and a localized entity description. All host names are then
 * fetched in one data-service query for "name". Any other fault object yields null.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.fault.DvsOperationBulkFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.common.error.ErrorStackResolver;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ErrorStackResolver which handles errors of type
 * DvsOperationBulkFault
 */
public class DvsOperationBulkFaultErrorStackResolver implements ErrorStackResolver {
   private static final Log _logger = LogFactory.getLog(DvsOperationBulkFaultErrorStackResolver.class);

   private ErrorReportService _errorReportService;
   private DataService _ds;

   public DvsOperationBulkFaultErrorStackResolver(ErrorReportService errorReportService, DataService ds) {
      this._errorReportService = errorReportService;
      this._ds = ds;
   }

   /**
    * returns the types of error that this ErrorStackResolver can handle -
    * DvsOperationBulkFault
    */
   public String[] getHandledTypeNames() {
      return new String[] { DvsOperationBulkFault.class.getName()};
   }

   /**
    * @see ErrorStackResolver#resolve(VcService, Object)
    */
   public ErrorStack resolve(VcService vcService, Object faultObj) {
      if (faultObj instanceof DvsOperationBulkFault) {
         // Copy the per-host faults into error stacks.
         DvsOperationBulkFault fault = (DvsOperationBulkFault) faultObj;

         DvsOperationBulkFault.FaultOnHost[] hostFaults = fault.getHostFault();
         // The child array has one slot per host fault, kept in the same order.
         ErrorStack[] hostErrorStacks = new ErrorStack[hostFaults.length];
         for (int i = 0; i < hostErrorStacks.length; i++) {
            DvsOperationBulkFault.FaultOnHost hostFault = hostFaults[i];
            ErrorStack hostErrorStack = _errorReportService.toErrorStack(vcService, hostFault.fault);
            // This host reference is the key that populateHostNames later uses to match names
            // back, so it must be set before that call.
            hostErrorStack.entity = hostFault.host;
            hostErrorStack.entityDescription = Util.getLocalizedString("errorStack.entityDescription.host");
            hostErrorStacks[i] = hostErrorStack;
         }

         // Names are filled in only after every child exists, so a single query covers all hosts.
         populateHostNames(hostErrorStacks);

         ErrorStack errorStack = new ErrorStack(fault.getFaultMessage());
         errorStack.cause = (ErrorStack[]) hostErrorStacks;

         return errorStack;
      }
      return null;
   }

   private void populateHostNames(ErrorStack hostErrorStacks[]) {
      // Only the first stack per host is kept. With faults on hosts A, A, B, the map holds A's
      // first stack and B's stack, two names are queried, and A's second stack gets no entityName.
      HashMap<ManagedObjectReference, ErrorStack> stackMap = new HashMap<ManagedObjectReference, ErrorStack>();
      for (ErrorStack stack : hostErrorStacks) {
         if (!stackMap.containsKey(stack.entity)) {
            stackMap.put(stack.entity, stack);
         }
      }
      PropertyValue[] propVals = null;
      try {
         // A failed query is only logged, which leaves every stack without a name instead of
         // failing the whole resolve.
         propVals = QueryUtil.getProperty(_ds, stackMap.keySet().toArray(), "name");
      } catch (Exception ex) {
         _logger.error(ex);
      }
      if (propVals == null || propVals.length == 0) {
         return;
      }
      for (PropertyValue pv : propVals) {
         // Results are matched back by their resource object, and any result whose host is not in
         // the map is skipped.
         ErrorStack stack = stackMap.get((ManagedObjectReference) pv.resourceObject);
         if (stack != null) {
            stack.entityName = (String) pv.value;
         }
      }
   }
}
