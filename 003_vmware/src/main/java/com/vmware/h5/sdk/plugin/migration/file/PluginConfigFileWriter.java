package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.serialize.PluginDataSerializer;
import com.vmware.vise.plugin.manifest.model.PluginData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Plugin files writer class to write plugin files such as report.txt etc
 */
public class PluginConfigFileWriter {

   private static final String SYSTEM_MESSAGE_FORMAT = "[%s] %s";
   private Configuration configuration;
   private File reportFile;
   private Transformer transformer;

   /**
    * Constructor to create PluginConfigFileWriter
    * @param configuration - Transformer configuration
    */
   public PluginConfigFileWriter(Configuration configuration) {
      this.configuration = configuration;
      // Paths must be set first so report.txt is emptied once per writer; messages are appended to
      // it afterwards.
      initializePaths();
      // A transformer that cannot be created ends the whole process with exit status 1.
      initializeTransformerForPrint();
   }

   /**
    * Serialize plugin data
    * @param pluginData - Plugin data handler
    */
   public void serializePluginData(PluginData pluginData) {
      PluginDataSerializer pluginDataDeserializer =
            new PluginDataSerializer(configuration);
      pluginDataDeserializer.serialize(pluginData);
   }

   /**
    * Log error message
    * @param message - error message to be logged
    */
   public void logError(String message) {
      // Example: logError("x") appends the line "[ERROR] x".
      logMessage(String.format(SYSTEM_MESSAGE_FORMAT, "ERROR", message));
   }

   /**
    * Log warning message
    * @param message - warning message to be logged
    */
   public void logWarning(String message) {
      logMessage(String.format(SYSTEM_MESSAGE_FORMAT, "WARN", message));
   }

   /**
    * Log error message for the given element
    * @param element - element to be added in the error message
    */
   public void logError(Element element) {
      logError(getString(element));
   }

   /**
    * Log warning for the given element
    * @param element - element to be added in warning message
    */
   public void logWarning(Element element) {
      logWarning(getString(element));
   }

   /**
    * Log system message for the given element
    * @param element - element to be added in the message
    */
   public void logMessage(Element element) {
      logMessage(getString(element));
   }

   /**
    * Log the message in the report.txt file
    * @param message - message to be logged
    */
   public void logMessage(String message) {
      BufferedWriter bufferedWriter = null;
      try {
         bufferedWriter =
               new BufferedWriter(new FileWriter(reportFile, true));
         bufferedWriter.write(message);
         bufferedWriter.newLine();
      } catch (IOException e) {
         // Write failures are printed and not rethrown, so callers carry on.
         e.printStackTrace();
      } finally {
         close(bufferedWriter);
      }
   }

   /**
    * Returns string content of the given element
    * @param element - element to be transformed to string
    * @return string content of the element
    */
   private String getString(Element element) {
      // CustomStringWriter makes toString return the serialized element with nested indentation.
      StringWriter writer = new CustomStringWriter();
      try {
         StreamResult streamResult = new StreamResult(writer);
         transformer.transform(new DOMSource(element), streamResult);
      } catch (TransformerException ex) {
         // On failure the method returns whatever was written so far, possibly an empty string.
         System.out.println("Unable to transform xml element");
      }

      return writer.toString();
   }

   /**
    * Initialize xml transformer to transform xml to string
    */
   private void initializeTransformerForPrint() {
      try {
         TransformerFactory transformerFactory = TransformerFactory.newInstance();
         transformer = transformerFactory.newTransformer();
         // This keeps each logged element from starting with an XML declaration.
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      } catch (TransformerConfigurationException ex) {
         System.out.println(String.format("Unable to get xml transformer for transforming xml to"
              + " string %s", ex.getMessage()));
         System.exit(1);
      }
   }

   /**
    * Close {@link BufferedWriter}
    * @param bufferedWriter - {@link BufferedWriter}
    */
   private void close(BufferedWriter bufferedWriter) {
      try {
         if (bufferedWriter != null) {
            bufferedWriter.close();
         }
      } catch (IOException e) {
         System.out.println(String.format("Error closing file reader %s", e.getMessage()));
      }
   }

   /**
    * Initialize absolute path of generated plugin files
    */
   private void initializePaths() {
      Path reportFilePath = Paths.get(configuration.getOutputDir(), "report.txt");
      reportFile = reportFilePath.toFile();
      emptyFile(reportFile);
   }

   /**
    * Empties the content of the given file
    * @param file - file to be emptied
    */
   private void emptyFile(File file) {
      PrintWriter printWriter;
      try {
         // Creates or truncates the file; if the output directory does not exist this fails, and
         // later log writes fail as well.
         printWriter = new PrintWriter(file);
         printWriter.write("");
         printWriter.close();
      } catch (FileNotFoundException ex) {
         System.out.println(String.format("Not able to write to the file - %s",
               file.getAbsolutePath()));
      }
   }
}
