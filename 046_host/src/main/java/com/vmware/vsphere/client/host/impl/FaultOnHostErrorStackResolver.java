/*
 * Turns a DvsOperationBulkFault.FaultOnHost into an ErrorStack tied to the failing host. The
 * framework matches faults by the class name that getHandledTypeNames returns, then calls resolve.
 * resolve converts the nested fault through the ErrorReportService and then adds the host
 * reference, a fixed description and the host name. getName looks that name up through the
 * DataService.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.fault.DvsOperationBulkFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorReportService;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.common.error.ErrorStackResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolver for FaultOnHost fault.
 */
public class FaultOnHostErrorStackResolver implements ErrorStackResolver {

   private static final Log _logger = LogFactory.getLog(FaultOnHostErrorStackResolver.class);

   /**
    * Holds a single entry, so this resolver is offered only FaultOnHost objects.
    */
   private static String[] _typeNames = new String[] { DvsOperationBulkFault.FaultOnHost.class.getName() };

   private ErrorReportService _errorReportService;

   private DataService _ds;

   public FaultOnHostErrorStackResolver(ErrorReportService errorReportService,
         DataService ds) {
      _errorReportService = errorReportService;
      _ds = ds;
   }

   @Override
   public String[] getHandledTypeNames() {
      return _typeNames;
   }

   @Override
   public ErrorStack resolve(VcService s, Object obj) {
      // Any other object gives null, so this resolver produces nothing for it.
      if (obj instanceof DvsOperationBulkFault.FaultOnHost) {
         DvsOperationBulkFault.FaultOnHost faultOnHost = (DvsOperationBulkFault.FaultOnHost) obj;
         // The error details come from the nested fault, not from the FaultOnHost wrapper, which
         // only adds the host.
         ErrorStack errorStack = _errorReportService.toErrorStack(s, faultOnHost.fault);
         errorStack.entity = faultOnHost.host;
         errorStack.entityDescription = "Host";
         // May be null when the name lookup fails; the rest of the stack is still returned.
         errorStack.entityName = getName(_ds, faultOnHost.host);
         return errorStack;
      }
      return null;
   }

   /**
    * Returns the host name, or null if the query fails, returns no items, or the first item's name
    * property is not a String. Query errors are only logged.
    */
   private static String getName(DataService ds, ManagedObjectReference moRef){
      // Asks only for "name", so the first property of the first item is taken to be the name.
      QuerySpec query = QueryUtil.buildQuerySpec(moRef, new String[]{"name"});
      ResultSet result = null;

      try{
         // A failed query leaves result null, which the check below turns into a null name.
         result = QueryUtil.getData(ds, query);
      }catch(Exception exp){
         _logger.error(exp);
      }

      if(result != null && result.items.length != 0){
         Object resultItem = (result.items[0].properties != null
               && result.items[0].properties.length != 0)
               ? result.items[0].properties[0].value : null;
         if(resultItem instanceof String){
            return (String)resultItem;
         }else{
            return null;
         }
      }else{
         return null;
      }
   }

}
