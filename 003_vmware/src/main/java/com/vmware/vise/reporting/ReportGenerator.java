package com.vmware.vise.reporting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Makes report files with JasperReports: compiles the report's layout, fills
 * it from the data source of the parameter {@code REPORT_DATA_SOURCE} and
 * writes it in the format the parameter {@link #FORMAT_PARAMETER} names.
 */
public class ReportGenerator {
   /** The parameter that names the format of the file ("CSV"). */
   public static final String FORMAT_PARAMETER = "com_vmware_reporting_FORMAT";

   /**
    * @return a new temporary file that holds the report
    * @throws ReportingException when the report cannot be made or the format is unknown
    */
   public File generate(ReportDef reportDef, Map<String, Object> params) {
      String format = String.valueOf(params.get(FORMAT_PARAMETER));
      if (!"CSV".equalsIgnoreCase(format)) {
         throw new ReportingException("Unsupported report format: " + format, null);
      }
      try (InputStream definition = reportDef.getReportDefinition()) {
         if (definition == null) {
            throw new ReportingException("The report " + reportDef.getName()
                  + " has no definition", null);
         }
         JasperReport report = JasperCompileManager.compileReport(definition);
         Map<String, Object> fillParams = new HashMap<String, Object>(params);
         JRDataSource dataSource = (JRDataSource) fillParams.remove(JRParameter.REPORT_DATA_SOURCE);
         JasperPrint print = JasperFillManager.fillReport(report, fillParams,
               dataSource != null ? dataSource : new JREmptyDataSource(0));

         File file = File.createTempFile("report", ".csv");
         JRCsvExporter exporter = new JRCsvExporter();
         exporter.setExporterInput(new SimpleExporterInput(print));
         exporter.setExporterOutput(new SimpleWriterExporterOutput(file));
         exporter.exportReport();
         return file;
      } catch (JRException | IOException e) {
         throw new ReportingException("Cannot make the report " + reportDef.getName(), e);
      }
   }
}
