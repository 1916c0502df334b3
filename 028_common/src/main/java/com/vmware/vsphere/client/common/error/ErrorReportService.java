package com.vmware.vsphere.client.common.error;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * A service which is capable of creating ErrorStack objects based on some input
 *
 */
public interface ErrorReportService {

   /**
    * Creates an ErrorStack object from the specified object which potentially may be an error object 
    * 
    * @param vcService vcService to the server
    * @param errorObjectCandidate presumably an error object from which an error stack could be built
    * @return error stack corresponding to the specified error object
    */
   public ErrorStack toErrorStack(VcService vcService, Object errorObjectCandidate);
   
   /**
    * 
    * @param errorReportArgs
    * @return returns the errorStack based on errorReportArgs
    */
   public ErrorStack getErrorStack(ErrorReportArgs errorReportArgs);

   /**
    * @param errorReportArgs
    * @return the data of the error report page for the event, task or fault the args name
    */
   public ErrorReportData getReportData(ErrorReportArgs errorReportArgs);
}
