package com.vmware.vsphere.client.h5.pscui.controller;

import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.pscui.converter.IsoCountries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Serves the ISO country list under /psc, with country names shown in the language of the current
 * client locale.
 */
@Controller
@RequestMapping("/psc")
public class IsoCountriesController {

   /**
    * Used to skip locales that have no country.
    */
   private static final String emptyText = "";
   private static final Log _logger = LogFactory.getLog(IsoCountriesController.class);

   /**
     * Mapping the /psc/isocountries GET REST service
     * That returns all the iso country names and codes
     *
     * @return a list of available iso countries
     */
   @RequestMapping(value = "/isocountries",
           produces = "application/json",
           method = RequestMethod.GET)
   public ResponseEntity<?> getAllIsoCountries() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /psc/isocountries");
      }
      return this.isoCountriesCodes();
   }

   /**
    * Builds one entry per ISO country code. Any exception becomes a 400 response with a fixed
    * message, and the exception itself is not logged.
    */
   private ResponseEntity<?> isoCountriesCodes() {
      List<IsoCountries> countries = new ArrayList<>();
      try {
         String[] countryCodes = Locale.getISOCountries();
         List<Locale> availableLocales = Arrays.asList(Locale.getAvailableLocales());
         String currentCountryCode = ResourceUtil.getLocale().getCountry();
         String currentLanguage = ResourceUtil.getLocale().getLanguage();
         Locale localeAvailable = null;
         // Takes the first available locale whose country and language match the client's. Locales
         // without a country are skipped, so a client locale with no country never matches here.
         for (Locale _locale : availableLocales) {
            if (!emptyText.equals(_locale.getCountry())) {
               if (_locale.getCountry().equals(currentCountryCode)
                     && _locale.getLanguage().equals(currentLanguage)) {
                  localeAvailable = _locale;
                  break;
               }
            }
         }
         if (localeAvailable == null) {
            // No available locale matches the current country and language,
            // so build one from the client's language and country code.
            localeAvailable = new Locale(currentLanguage,currentCountryCode);
         }
         for (String countryCode : countryCodes) {
            // Only the country code is used from this locale. The display name below is rendered
            // in the matched locale's language.
            Locale locale = new Locale(localeAvailable.getDisplayLanguage(localeAvailable),countryCode);
            String code = locale.getCountry();
            String name = locale.getDisplayCountry(localeAvailable);
            countries.add(new IsoCountries(code, name));
         }
         ResponseEntity<?> response = new ResponseEntity<>(countries, HttpStatus.OK);
         return response;
      } catch (Exception ex) {
         return createErrorResponseEntity("Error fetching the iso country name and code", HttpStatus.BAD_REQUEST);
      }
   }

   private static ResponseEntity<?> createErrorResponseEntity(String errorMessage,
                                                                       HttpStatus status) {
      Map<String, String> exceptionData = new HashMap<>();
      exceptionData.put("message", errorMessage);
      return new ResponseEntity<>(exceptionData, status);
   }
}
