/*
 * Turns a DvsOperationBulkFault into an ErrorStack whose causes hold one converted ErrorStack per
 * host fault. resolve converts each host fault through the error report service and tags it with
 * its host and a localized host description. populateHostNames then fetches every host name in one
 * data service query. Any other object yields null, and getHandledTypeNames reports the single
 * fault class this resolver handles.
 */
package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.vim.fault.DvsOperationBulkFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.common.error.ErrorStackResolver;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvsOperationBulkFaultErrorStackResolver implements ErrorStackResolver {

   private static final Log _logger = LogFactory.getLog(DvsOperationBulkFaultErrorStackResolver.class);
   
   private ErrorReportService _errorReportService;
   private DataService _ds;


   /**
    * Constructs the {@link DvsOperationBulkFaultErrorStackResolver}.
    *
    * @param errorReportService
    *             the injected {@link ErrorReportService}
    * @param ds
    *             the injected {@link DataService}
    */
   public DvsOperationBulkFaultErrorStackResolver(ErrorReportService errorReportService, DataService ds) {
      _errorReportService = errorReportService;
      _ds = ds;
   }


   /**
    * Implements {@link ErrorStackResolver#resolve},
    * produces an {@link ErrorStack} for an instance of
    * {@link DvsOperationBulkFault}; the produced {@link ErrorStack} will
    * contain {@link ErrorStack}s for each of the
    * {@link DvsOperationBulkFault.FaultOnHost} of the fault.
    */
   public ErrorStack resolve(VcService s, Object obj) {
      if (obj instanceof DvsOperationBulkFault) {
         DvsOperationBulkFault bulkFault = (DvsOperationBulkFault)obj;
         
         DvsOperationBulkFault.FaultOnHost[] hostFaults = bulkFault.getHostFault();
         // Causes keep the order of the host faults; an empty host fault array gives an empty
         // cause array, and the name lookup below still runs with no keys.
         ErrorStack[] causeArray = new ErrorStack[hostFaults.length];
         
         for (int index = 0; index < causeArray.length; index++) {
            DvsOperationBulkFault.FaultOnHost hostFault = hostFaults[index];
            // Each nested fault is converted by the error report service, then its entity fields
            // are overwritten with the host that failed.
            ErrorStack errorStack = this._errorReportService.toErrorStack(s, hostFault.fault);
            
            errorStack.entity = hostFault.host;
            errorStack.entityDescription = Util.getLocalizedString("errorStack.entityDescription.host");
            causeArray[index] = errorStack;
         }
         // Must run after the loop, since the lookup is keyed on the entity each stack was given
         // above.
         populateHostNames(causeArray);
         
         // The outer stack uses the bulk fault's own message, with the per-host stacks as its
         // causes.
         ErrorStack stack = new ErrorStack(bulkFault.getFaultMessage());
         stack.cause = causeArray;
         
         return stack;
      } else {
         return null;
      }
   }

   /**
    * Queries for hosts entity names and populates the provided error stacks accordingly
    * @param errorStacks
    */
   private void populateHostNames(ErrorStack[] errorStacks) {
      // Maps each host reference to the first stack that names it; later stacks for the same host
      // are never added, so only that first one gets a name. Example: stacks for hosts A, A, B
      // give keys A and B, and the second A stack is left without an entityName.
      HashMap<ManagedObjectReference, ErrorStack> map = new HashMap<ManagedObjectReference, ErrorStack>();
      for (ErrorStack stack : errorStacks) {
         if (!map.containsKey(stack.entity)) {
            map.put(stack.entity, stack);
         }
      }
      PropertyValue[] propVals = null;
      // A failed query is only logged and then handled like an empty result, so resolve still
      // returns its stack with the names left unset.
      try {
         propVals = QueryUtil.getProperty(_ds, map.keySet().toArray(), "name");
      } catch (Exception e) {
         _logger.error(e);
      }
      if (propVals == null || propVals.length == 0) {
         return;
      }
      for (PropertyValue propVal : propVals) {
         // Results are matched back by resource object; a value whose reference is not in the map
         // is ignored.
         ErrorStack stack = map.get((ManagedObjectReference)propVal.resourceObject);
         if (stack != null) {
            stack.entityName = (String) propVal.value;
         }
      }
   }


   /**
    * Reports the single fault class name this resolver handles, matching the instanceof check in
    * resolve.
    */
   public String[] getHandledTypeNames() {
      return new String[] {
               DvsOperationBulkFault.class.getName()
      };
   }

}
