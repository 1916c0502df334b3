/*
 * Derives the SMS endpoint URI from a vCenter service URL by keeping its protocol, host and port
 * and replacing the path with /sms/sdk. A null or empty URL, a malformed URL or an invalid URI is
 * logged and rethrown as LocationLookupException.
 */
package com.vmware.vsphere.client.sms.util;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.impl.LocationLookupException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for looking up the location of the SMS service
 */
public class SmsServiceLocationLookup {
   private static final Log _logger = LogFactory.getLog(SmsServiceLocationLookup.class);
   private final static String SMS_SERVICE_SUBDIR = "/sms/sdk";

   /**
    * Determine the absolute URI of the SMS VMOMI endpoint
    * @throws LocationLookupException
    */
   public static URI getSmsServiceLocation(VcService vcService)
      throws LocationLookupException {
      String vcServiceUrl = vcService.getServiceUrl();
      if (StringUtil.isNullOrEmpty(vcServiceUrl)) {
         _logger.error("getSmsServiceLocation: Failed to retrieve the VC URL.");
         throw new LocationLookupException(SmsUtil.getLocalizedString("error.FailedToRetrieveVcServiceUrl"));
      }
      
      try {
         URL vcUrl = new URL(vcServiceUrl);
         URL smsUrl = new URL(vcUrl.getProtocol(), vcUrl.getHost(), vcUrl.getPort(), SMS_SERVICE_SUBDIR);
         return smsUrl.toURI();
      } catch (URISyntaxException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      } catch (MalformedURLException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      }
   }
}
