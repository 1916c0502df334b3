package com.vmware.vsphere.client.export.datagrid;

import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.util.Logger;
import com.vmware.vsphere.client.export.LabelSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.apache.commons.logging.Log;

public class DatagridReportDef implements ReportDef {
   private static final long serialVersionUID = 1L;

   private static Log _log = Logger.getLog(DatagridReportDef.class);

   /**
    * Column i starts at x = i * 200. Four columns span 800 of the 802-point column width, and
    * with more columns each one is narrowed so that all of them fit within it.
    */
   private static final int DEFAULT_COLUMN_WIDTH = 200;
   private static final int DEFAULT_COLUMN_HEIGHT = 30;

   /**
    * REPORT_TITLE is the one and only parameter supported by Datagrid report at
    * this time.
    */
   public static final String REPORT_TITLE = "ReportTitle";

   /**
    * Every report initialised without a name shares this one, so such reports can overwrite each
    * other.
    */
   public static final String DEFAULT_REPORT_NAME = "DefaultReportName";

   private LabelSpec[] _labelSpecs;

   /*
    * Every report has to have a name and this name has to be distinct across
    * the whole applications or some reports might be overwritten or
    * regenerated.
    */
   private String _name;

   /**
    * Instruct the data report to generate a jrxml file in the UI layer
    * according to the properties.
    * 
    * @param name
    *           a string composed of arbitrary visible ascii characters,
    *           specifying a name of a report. The name will be used
    *           automatically by the export utility class.
    * @param labelSpecs
    *           the properties that will be listed as columns in the final
    *           jasper report
    */
   public void init(String name, LabelSpec[] labelSpecs) {
      _name = name;
      _labelSpecs = labelSpecs;
   }

   /**
    * If client doesn't care about the report name, this method will assign a
    * default name to the report
    */
   public void init(LabelSpec[] labelSpecs) {
      _name = DEFAULT_REPORT_NAME;
      _labelSpecs = labelSpecs;
   }

   public String getName() {
      return _name;
   }

   /**
    * Returns null when the design cannot be built or written. The failure is only logged at debug
    * level.
    */
   public InputStream getReportDefinition() {
      InputStream definition = null;
      try {
         JasperDesign jd = getJasperDesign();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         JasperCompileManager.writeReportToXmlStream(jd, baos);
         // The bytes are copied out before the stream is closed, so the returned stream does not
         // depend on it.
         definition = new ByteArrayInputStream(baos.toByteArray());
         baos.flush();
         baos.close();
      } catch (JRException e) {
         _log.debug("Failed to convert JasperDesign object into XML stream.", e);
      } catch (IOException e) {
         _log.debug("Output stream failed.", e);
      }

      return definition;
   }

   /*
    * Not supported; always throws RuntimeException.
    */
   public InputStream getUIDefinition() {
      throw new RuntimeException("Functionality not provided");
   }

   public Properties getManifest() {
      /*
       * The following properties table is to be expanded. Currently we do need
       * to know which product require this plugin and what version of this
       * plugin is required and the version of this plugin definition and the
       * name of this plugin.
       */
      Properties properties = new Properties();

      properties.setProperty("ProductName", "vSphere Client");
      properties.setProperty("BundleName", "com.vmware.vise.reporting");
      properties.setProperty("BundleVersion", "5.1.0");
      properties.setProperty("REPORTING_DEFINITION_FORMAT", "jrxml");
      return properties;
   }

   public InputStream getResource(String name) throws IOException {
      // Not supported
      throw new RuntimeException("Functionality not provided");
   }

   public String[] getResourceNames() {
      // Not supported
      throw new RuntimeException("Functionality not provided");
   }

   /**
    * Build the Jasper design: a title parameter, one field per label spec,
    * a column header band with the labels and a detail band with the values.
    * 
    * @throws JRException
    */
   private JasperDesign getJasperDesign() throws JRException {

      // With no label specs there are no columns, and null goes back to getReportDefinition.
      if (_labelSpecs == null) {
         _log.error("TODO jdoe: _properties cannot be null. Error "
               + "message need to be justified");
         return null;
      }

      JasperDesign jd = new JasperDesign();
      // set the basics of this report.
      jd.setName(_name);
      // 842 x 595 points is A4 landscape, and the column width is 842 - 20 - 20 margins = 802.
      jd.setPageWidth(842);
      jd.setPageHeight(595);
      jd.setColumnWidth(802);
      jd.setOrientation(OrientationEnum.LANDSCAPE);
      jd.setColumnSpacing(0);
      jd.setLeftMargin(20);
      jd.setRightMargin(20);
      jd.setTopMargin(20);
      jd.setBottomMargin(20);
      // The whole report is rendered as one continuous page.
      jd.setIgnorePagination(true);

      // add style information
      JRDesignStyle normal = new JRDesignStyle();
      normal.setName("Default");
      normal.setDefault(true);
      normal.setFontSize(12f);
      jd.addStyle(normal);

      // add title parameter
      JRDesignParameter p = new JRDesignParameter();
      p.setName(REPORT_TITLE);
      p.setValueClass(String.class);
      jd.addParameter(p);

      // add all properties found in _labelSpecs as fields
      for (LabelSpec labelSpec : _labelSpecs) {
         JRDesignField field = new JRDesignField();
         // Field names must equal the property keys that DatagridDataSource stores per row,
         // because getValue looks values up by field name.
         field.setName(labelSpec.property);
         field.setValueClass(String.class);
         jd.addField(field);
      }

      jd.setPageHeader(new JRDesignBand()); // Not used

      // Add header band, it will be repeated as the column header
      JRDesignBand headerBand = new JRDesignBand();
      int columnWidth = Math.min(DEFAULT_COLUMN_WIDTH,
            jd.getColumnWidth() / Math.max(1, _labelSpecs.length));
      // With zero label specs, the header and detail bands are left with no elements.
      for (int i = 0; i < _labelSpecs.length; i++) {
         headerBand.setHeight(DEFAULT_COLUMN_HEIGHT);

         // add all label names as static text
         JRDesignStaticText label = new JRDesignStaticText();
         label.setX(i * columnWidth);
         label.setY(0);
         label.setWidth(columnWidth);
         label.setHeight(DEFAULT_COLUMN_HEIGHT);
         label.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
         label.setStyle(normal);
         label.setPrintWhenDetailOverflows(true);
         label.setText(_labelSpecs[i].name);
         headerBand.addElement(label);
      }
      jd.setColumnHeader(headerBand);

      // add detail band, register the field to the record band as text field
      JRDesignBand recordBand = new JRDesignBand();
      for (int i = 0; i < _labelSpecs.length; i++) {
         recordBand.setHeight(DEFAULT_COLUMN_HEIGHT);

         // add text field
         JRDesignTextField textfield = new JRDesignTextField();
         textfield.setX(i * columnWidth);
         textfield.setY(0);
         textfield.setWidth(columnWidth);
         textfield.setHeight(DEFAULT_COLUMN_HEIGHT);
         textfield.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
         textfield.setStyle(normal);
         textfield.setBlankWhenNull(true); // blank if null
         // Long values, such as joined array properties, grow the row instead of being cut off.
         textfield.setStretchWithOverflow(true);
         textfield.setPrintWhenDetailOverflows(true);
         JRDesignExpression expression = new JRDesignExpression();
         expression.setValueClass(String.class);
         // This must name a field declared above, or compiling the report fails.
         expression.setText("$F{" + _labelSpecs[i].property + "}");
         textfield.setExpression(expression);
         recordBand.addElement(textfield);
      }
      ((JRDesignSection) jd.getDetailSection()).addBand(recordBand);

      // TODO not sure what to do with these bands, leave
      // as it is.
      JRDesignBand columnFooter = new JRDesignBand();
      jd.setColumnFooter(columnFooter);

      JRDesignBand footerBand = new JRDesignBand();
      jd.setPageFooter(footerBand);

      JRDesignBand summaryBand = new JRDesignBand();
      jd.setSummary(summaryBand);

      return jd;
   }
}
