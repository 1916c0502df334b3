package com.vmware.vise.reporting;

import java.io.InputStream;
import java.io.Serializable;

/**
 * The definition of a report: its name and its layout (JasperReports XML).
 */
public interface ReportDef extends Serializable {

   String getName();

   /**
    * @return the report's layout as JasperReports XML (jrxml), null when it cannot be made
    */
   InputStream getReportDefinition();
}
