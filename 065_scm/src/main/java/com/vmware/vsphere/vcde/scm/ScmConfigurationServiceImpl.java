/*
 * Serves configuration values from two levels: a cache manager first, then a properties
 * configuration loaded from a file path or, failing that, from the classpath. Writes go only into
 * the cache manager, so the loaded properties are never changed here. A cached value shadows the
 * file value for the same key. Typed getters parse the text of whichever value is found, and a key
 * absent from both sources throws IllegalArgumentException. Both required setters must run before
 * use, because the lookup dereferences both fields; the overloads with defaults, plus listing,
 * subset, removal and list access, throw NotImplementedException.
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

public class ScmConfigurationServiceImpl implements ConfigurationService {
   private final static Logger logger = LoggerHelper.getLogger(ScmConfigurationServiceImpl.class.getName());

   /**
    * First lookup level and the only target of setProperty.
    */
   private ScmCacheManager cacheManager;

   /**
    * Fallback level, read-only in this class; auto-save is not enabled on it.
    */
   private PropertiesConfiguration defaultProperties;

   @Required
   public void setCacheManager(ScmCacheManager cacheManager) {
      this.cacheManager = cacheManager;
   }

   /**
    * Tries the name as a file or URL first, then as a classpath resource; if both fail, it throws
    * IllegalStateException with the classpath failure as cause.
    */
   @Required
   public void setDefaultPropertiesFile(String filename) {
      try {
         defaultProperties = new PropertiesConfiguration(filename);
         logger.info("Loaded default properties file {0}", defaultProperties.getBasePath());
      } catch (org.apache.commons.configuration.ConfigurationException e) { // load from classpath location if not found as file
         ClassPathResource resource = new ClassPathResource(filename);
         defaultProperties = new PropertiesConfiguration();
         try(InputStream in = resource.getInputStream()){
            defaultProperties.load(in);
            logger.info("Loaded backup default properties file {0} from {1}", filename, resource);
         } catch (org.apache.commons.configuration.ConfigurationException | IOException e1) {
            throw new IllegalStateException(String.format("Failure when opening file %s", filename), e1);
         }
      }
   }

   /**
    * A non-null cache hit wins; a null from the cache counts as a miss and falls through to the
    * file. Example: the file has timeout=30 and setProperty("timeout", 60) was called, so
    * getInt("timeout") returns 60, and it returns 30 again only if the cache no longer yields the
    * entry.
    */
   private String getPropertyWithDefaultBacking(String key) {
      Object cacheResult = cacheManager.getObject(key);
      if (cacheResult != null) {
         String valueAsString = cacheResult.toString();
         if (logger.isTraceEnabled()) {
            logger.trace("Loaded key {0} value {1} from cache", key, valueAsString);
         }
         return valueAsString;
      }
      Object defaultPropertiesValue = defaultProperties.getProperty(key);
      if (defaultPropertiesValue != null) {
         String valueAsString = defaultPropertiesValue.toString();
         if (logger.isTraceEnabled()) {
            logger.trace("Loaded key {0} value {1} from default properties file", key, valueAsString);
         }
         return valueAsString;
      } else {
         // Reached only when neither the cache nor the file has the key.
         throw new IllegalArgumentException(String.format("defaultProperties file does not contain key %s", key));
      }
   }

   public Object getProperty(String key) {
      return getPropertyWithDefaultBacking(key);
   }

   /**
    * True if either level holds the key; unlike the getters, this never throws.
    */
   public boolean containsKey(String key) {
      if (cacheManager.getObject(key) == null && !defaultProperties.containsKey(key)) {
         return false;
      }
      return true;
   }


   /**
    * There is no validation here, unlike the cloud variant. The null check matters because the
    * lookup treats a cached null as absent, so a stored null would be indistinguishable from no
    * entry.
    */
   public void setProperty(String key, Object value) {
      if (value == null) {
         throw new NullPointerException(String.format("setProperty with null value (key = %s) not permitted", key));
      }
      cacheManager.putObject(key, value);
   }

   /**
    * Case-insensitive "true"/"false", otherwise an int where 0 is false and anything else is true.
    * For example "1" gives true, while "on" throws NumberFormatException.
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

      // A value outside -128..127, such as "300", throws NumberFormatException.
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
      // A cached object is parsed through its toString. A cached Integer 7 therefore reads back as
      // 7, but a cached "7.0" throws.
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
      // Built from the text, so the scale is preserved exactly: "1.50" has scale 2.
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
      // No default-taking overload works; callers must test containsKey or catch the
      // IllegalArgumentException.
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
      // Only setProperty writes, and only to the cache.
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
   public List<Object> getList(String key, List defaultValue) {
      throw new NotImplementedException();
   }

   /**
    * Intentionally empty; nothing in this class saves the properties file.
    */
   @Override
   public void setAutoSaveConfig(Configuration srcConfig) {

   }
}
