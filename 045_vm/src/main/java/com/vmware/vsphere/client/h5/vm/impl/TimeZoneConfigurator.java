/*
 * Loads the time zone configuration XML from the classpath with JAXB on the first call and caches
 * the parsed model; the method is synchronized so concurrent callers parse it once.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vsphere.client.h5.vm.configuration.TimeZoneConfiguration;

import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Class that reads the time zone configuration files and parses it into time zone
 * configuration models.
 *
 */
public class TimeZoneConfigurator {

   private static final String TIME_ZONE_CONFIG = "/timeZone/TimeZoneConfiguration.xml";

   private TimeZoneConfiguration _config;

   public synchronized TimeZoneConfiguration parseConfig() throws JAXBException {

      // Cached after the first successful parse; a failed parse leaves the field null, so the next
      // call tries again.
      if (_config != null) {
         return _config;
      }

      URL resource = getClass().getResource(TIME_ZONE_CONFIG);
      // A missing resource throws IllegalStateException instead of passing null to the
      // unmarshaller.
      if (resource == null) {
         throw new IllegalStateException("Could not find time zone config: " + TIME_ZONE_CONFIG);
      }
      JAXBContext jaxbContext = JAXBContext.newInstance(TimeZoneConfiguration.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      _config = (TimeZoneConfiguration) jaxbUnmarshaller.unmarshal(resource);

      return _config;
   }
}
