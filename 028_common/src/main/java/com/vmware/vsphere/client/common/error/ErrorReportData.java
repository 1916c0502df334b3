/*
 * Holds the data that ErrorReportService.getReportData returns for a report page: name-value lists
 * for the event, task and fault, the stack trace lines, an ErrorStack, and one encoded text field.
 */
package com.vmware.vsphere.client.common.error;

import com.vmware.vise.data.common.NameValuePair;

/**
 * Error report data
 *
 */
public class ErrorReportData {
   public NameValuePair[] eventItemList;
   public NameValuePair[] eventDetailList;
   public NameValuePair[] taskItemList;
   public NameValuePair[] taskDetailList;
   public NameValuePair[] faultItemList;
   public NameValuePair[] faultDetailList;
   public String[] stackTrace;
   public String[] stackTraceTabs;
   public ErrorStack errorStack;
   public String urlEncodedData;
}
