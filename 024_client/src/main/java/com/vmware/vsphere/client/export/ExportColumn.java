package com.vmware.vsphere.client.export;

/** Column selection info - which columns are selected and in what order */
public class ExportColumn {
   /** column titles are exported to the CSV file - header record */
   public String title;

   /**
    * Property name as in {@link com.vmware.vise.data.query.ResultItem#properties} of result items
    * selected for export.
    */
   public String propertyName;

   /** type of column (extension - defined for the currently opened viewport or custom) */
   public ColumnType type;
}
