package com.vmware.vise.reporting;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows of a report: the report engine moves to each row in turn and reads
 * the value of each of the report's fields.
 */
public abstract class DataSource implements JRDataSource, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * A field (column) of the report.
    */
   public static class Field implements Serializable {
      private static final long serialVersionUID = 1L;

      /** The field's name. */
      public final String name;

      public Field(String name) {
         this.name = name;
      }
   }

   /**
    * @return the value of the field in the current row
    */
   public abstract Object getValue(Field field);

   /**
    * Moves to the next row.
    *
    * @return false when there are no more rows
    */
   public abstract boolean nextRow() throws ReportingException;

   @Override
   public boolean next() throws JRException {
      try {
         return nextRow();
      } catch (ReportingException e) {
         throw new JRException(e.getMessage(), e);
      }
   }

   @Override
   public Object getFieldValue(JRField jrField) {
      return getValue(new Field(jrField.getName()));
   }
}
