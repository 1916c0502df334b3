package com.vmware.vsphere.client.export;

import com.vmware.vise.data.query.ResultItem;

/** Spec object for export */
public class ExportListSpec {

   /** List of items selected for export */
   public ResultItem[] items;

   /** Ordered list of columns selected for exporting */
   public ExportColumn[] columns;

   /** Output format (CSV)  */
   public ExportFormat format = ExportFormat.CSV;
}
