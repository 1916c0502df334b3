package com.vmware.vsphere.client.common.error;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

/**
 * Container for the details of an error.
 */
@data
public class ErrorReportData {
   /**
    * String values built from retrieved event properties.
    */
   public NameValuePair[] eventItemList;

   /**
    * String values built from retrieved event details.
    */
   public NameValuePair[] eventDetailList;

   /**
    * String values built from retrieved task properties.
    */
   public NameValuePair[] taskItemList;

   /**
    * String values built from retrieved task details.
    */
   public NameValuePair[] taskDetailList;

   /**
    * String values retrieved from a fault.
    */
   public NameValuePair[] faultItemList;

   /**
    * String values retrieved from the detail of a fault.
    */
   public NameValuePair[] faultDetailList;

   /**
    * The report stack trace in plain text. Each entry contains the stack trace
    * for a reported error.
    */
   public String[] stackTrace;

   /**
    * The report stack trace split into tabs. Each entry contains the stack trace
    * for a reported error.
    */
   public String[] stackTraceTabs;

   /**
    * The first error in the report, including its nested errors.
    */
   public ErrorStack errorStack;

   /**
    * An URL-encoded string representation of the report.
    */
   public String urlEncodedData;

}
