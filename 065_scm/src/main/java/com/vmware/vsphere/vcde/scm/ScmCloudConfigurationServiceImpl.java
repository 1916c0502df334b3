/*
 * Serves configuration values from one Commons properties configuration, loaded from a file path
 * or, failing that, from the classpath. Every read goes through one private lookup that returns
 * the stored value as text, and the typed getters parse that text. A key that is not present
 * throws IllegalArgumentException instead of yielding a default. Writes are first checked against
 * an optional definition and then go into the same configuration, which has auto-save switched on.
 * setDefaultPropertiesFile must run before any read or write, because defaultProperties stays null
 * until then; the overloads that take a default, plus listing, subset, removal and list access,
 * throw NotImplementedException.
 */
package com.vmware.vsphere.vcde.scm;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.ClassPathResource;

public class ScmCloudConfigurationServiceImpl implements ConfigurationService {
   private static final Logger logger = LoggerHelper.getLogger(ScmCloudConfigurationServiceImpl.class);

   /**
    * Sole store for both reads and writes; it is assigned only in setDefaultPropertiesFile.
    */
   private PropertiesConfiguration defaultProperties;

   /**
    * Optional; when it is null, setProperty accepts any non-null value without checking it.
    */
   private ScmConfigDefinition scmConfigDefinition;

   public void setScmConfigDefinition(ScmConfigDefinition scmConfigDefinition) {
      this.scmConfigDefinition = scmConfigDefinition;
   }

   /**
    * Tries the name as a file or URL through the PropertiesConfiguration constructor first. Only
    * if that throws does it retry the same name as a classpath resource. If both fail, the result
    * is an IllegalStateException carrying the classpath failure as its cause.
    */
   @Required
   public void setDefaultPropertiesFile(String filename) {
      try {
         defaultProperties = new PropertiesConfiguration(filename);
         logger.info("Loaded default properties file {0}, configuration instance {1}", filename, this);
         // Dumps every loaded key at debug level; this happens only on the file branch, not after
         // a classpath load.
         for (Iterator iterator = defaultProperties.getKeys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            logger.debug("Key {0}: {1}", key, defaultProperties.getProperty(key));
         }
      } catch (org.apache.commons.configuration.ConfigurationException e) { // load from classpath location if
         // not found as file
         ClassPathResource resource = new ClassPathResource(filename);
         // Starts from an empty configuration and fills it from the stream; try-with-resources
         // closes the stream whether loading succeeds or fails.
         defaultProperties = new PropertiesConfiguration();
         try(InputStream in = resource.getInputStream()) {
            defaultProperties.load(in);
            logger.info("Loaded default properties file {0}", filename);
         } catch (org.apache.commons.configuration.ConfigurationException | IOException e1) {
            throw new IllegalStateException(String.format("Failure when opening file %s", filename), e1);
         }
      }
      // Runs after either branch, so every later setProperty on this configuration also triggers
      // the library's auto-save.
      defaultProperties.setAutoSave(true);
   }

   /**
    * Returns the stored value's toString. A value the library keeps as a list therefore comes back
    * as the list's text form, not as one element.
    */
   private String getPropertyWithDefaultBacking(String key) {
      Object defaultPropertiesValue = defaultProperties.getProperty(key);
      if (defaultPropertiesValue != null) {
         String valueAsString = defaultPropertiesValue.toString();
         if (logger.isTraceEnabled()) {
            logger.trace("Loaded key {0} value {1} from default properties file", key, valueAsString);
         }
         return valueAsString;
      } else {
         logger.debug("Configuration instance {0} does not have key {1}", this, key);
         // Throwing here means no reader ever receives null; callers that can't be sure a key
         // exists should check containsKey first.
         throw new IllegalArgumentException(String.format("defaultProperties file does not contain key %s", key));
      }

   }

   /**
    * Always returns a String, not the stored object: after setProperty("k", 5), getProperty("k")
    * gives "5".
    */
   public Object getProperty(String key) {
      return getPropertyWithDefaultBacking(key);
   }

   /**
    * Unlike the getters, this never throws for an absent key; it just reports false.
    */
   public boolean containsKey(String key) {
      return defaultProperties.containsKey(key);
   }

   /**
    * The order is null check, then validation, then the write, so a rejected value never reaches
    * the configuration.
    */
   public void setProperty(String key, Object value) {
      if (value == null) {
         throw new NullPointerException(String.format("setProperty with null value (key = %s) not permitted", key));
      }
      // Validation is skipped entirely when no definition was injected.
      if (scmConfigDefinition != null) {
         boolean valid = scmConfigDefinition.validate(key, value);
         if (!valid) {
            // This unqualified ConfigurationException is a different type from the Commons one
            // caught by its full name in setDefaultPropertiesFile.
            throw new ConfigurationException(String.format("Failed to set value for configuration key %s", key));
         }
      }
      logger.debug("Configuration instance {0} setting key {1}, value {2}", this, key, value);
      defaultProperties.setProperty(key, value);
   }

   /**
    * Accepts "true"/"false" in any case; any other text must parse as an int, where 0 is false and
    * any other number is true. So "TRUE" and "2" give true, "0" gives false, and "yes", "" or "
    * true" throw NumberFormatException.
    */
   private boolean stringToBoolean(String value) {
      if (value.equalsIgnoreCase("true")) {
         return true;
      } else if (value.equalsIgnoreCase("false")) {
         return false;
      } else {
         // numeric conversion
         int parseInt = Integer.parseInt(value); // Will throw an exception if
         // invalid String
         if (parseInt == 0) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public boolean getBoolean(String key) {

      return stringToBoolean(getPropertyWithDefaultBacking(key));
   }

   @Override
   public byte getByte(String key) {

      // Byte range is -128..127, so a stored "200" throws NumberFormatException instead of
      // wrapping.
      return Byte.parseByte(getPropertyWithDefaultBacking(key));
   }

   @Override
   public double getDouble(String key) {
      return Double.parseDouble(getPropertyWithDefaultBacking(key));
   }

   @Override
   public float getFloat(String key) {
      return Float.parseFloat(getPropertyWithDefaultBacking(key));
   }

   @Override
   public int getInt(String key) {
      // Parse failures propagate unchanged: a stored "1.5" makes getInt throw
      // NumberFormatException, and surrounding spaces are not trimmed.
      return Integer.parseInt(getPropertyWithDefaultBacking(key));
   }

   @Override
   public long getLong(String key) {
      return Long.parseLong(getPropertyWithDefaultBacking(key));
   }

   @Override
   public short getShort(String key) {
      return Short.parseShort(getPropertyWithDefaultBacking(key));
   }

   @Override
   public BigDecimal getBigDecimal(String key) {
      // Keeps the exact text scale, so "0.10" yields a BigDecimal with scale 2.
      return new BigDecimal(getPropertyWithDefaultBacking(key));
   }

   @Override
   public BigInteger getBigInteger(String key) {
      return new BigInteger(getPropertyWithDefaultBacking(key));
   }

   @Override
   public String getString(String key) {
      return getPropertyWithDefaultBacking(key);
   }

   @Override
   public boolean getBoolean(String key, boolean defaultValue) {
      // None of the default-taking overloads are supported; a missing key can only be handled
      // through containsKey or by catching the exception.
      throw new NotImplementedException();
   }

   @Override
   public Boolean getBoolean(String key, Boolean defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public byte getByte(String key, byte defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public Byte getByte(String key, Byte defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public double getDouble(String key, double defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public Double getDouble(String key, Double defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public float getFloat(String key, float defaultValue) {

      throw new NotImplementedException();
   }

   @Override
   public Float getFloat(String key, Float defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public int getInt(String key, int defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public Integer getInteger(String key, Integer defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public long getLong(String key, long defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public Long getLong(String key, Long defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public short getShort(String key, short defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public Short getShort(String key, Short defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public BigInteger getBigInteger(String key, BigInteger defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public String getString(String key, String defaultValue) {
      throw new NotImplementedException();
   }

   @Override
   public void addProperty(String key, Object value) {
      // Only setProperty writes; adding a further value to an existing key is rejected.
      throw new NotImplementedException();
   }

   @Override
   public Configuration subset(String prefix) {
      throw new NotImplementedException();
   }

   @Override
   public boolean isEmpty() {
      throw new NotImplementedException();
   }

   @Override
   public void clearProperty(String key) {
      throw new NotImplementedException();
   }

   @Override
   public void clear() {
      throw new NotImplementedException();
   }

   @Override
   public Iterator<String> getKeys(String prefix) {
      throw new NotImplementedException();
   }

   @Override
   public Iterator<String> getKeys() {
      throw new NotImplementedException();
   }

   @Override
   public Properties getProperties(String key) {
      throw new NotImplementedException();
   }

   @Override
   public String[] getStringArray(String key) {
      throw new NotImplementedException();
   }

   @Override
   public List<Object> getList(String key) {
      throw new NotImplementedException();
   }

   @Override
   public List<Object> getList(String key, List<?> defaultValue) {
      throw new NotImplementedException();
   }

   /**
    * Intentionally empty; auto-save is already enabled when the properties file is loaded.
    */
   @Override
   public void setAutoSaveConfig(Configuration srcConfig) {

   }
}
