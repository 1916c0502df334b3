/*
 * Loads the time zone configuration from a classpath XML resource on the first call to parseConfig
 * and keeps it in this instance, so later calls return the same object.
 */
package com.vmware.vsphere.client.h5.vm.configuration;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Utility class for parsing the time zone configuration.
 */
public class TimeZoneConfigurator {

   private static final String TIME_ZONE_CONFIG = "/timeZone/TimeZoneConfiguration.xml";

   private TimeZoneConfiguration _config;

   /**
    * This method is synchronized so that concurrent first calls parse only once. If the resource
    * is missing or unmarshalling throws, nothing is cached and the next call tries again.
    */
   public synchronized TimeZoneConfiguration parseConfig() throws JAXBException {
      if (_config != null) {
         return _config;
      }

      URL resource = getClass().getResource(TIME_ZONE_CONFIG);

      if (resource == null) {
         throw new IllegalStateException("Could not find time zone config: " + TIME_ZONE_CONFIG);
      }

      JAXBContext jaxbContext = JAXBContext.newInstance(TimeZoneConfiguration.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      _config = (TimeZoneConfiguration) jaxbUnmarshaller.unmarshal(resource);

      return _config;
   }
}
