/*
 * Builds the PBM endpoint from the VC service URL by keeping its protocol, host and port and
 * replacing the path with /pbm/sdk. A null or empty VC URL is logged and reported as a
 * LocationLookupException with a localized message. Malformed URLs and URI conversion errors are
 * logged and wrapped in the same exception type.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.LocationLookupException;
import com.vmware.vsphere.client.spbm.PbmServiceLocationLookup;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Constructs the SPBM service URI manually from the VC service URL.
 */
public class PbmServiceLocationLookupImpl implements PbmServiceLocationLookup {

   private static final Log _logger =
      LogFactory.getLog(PbmServiceLocationLookupImpl.class);

   private static final String PBM_SERVICE_SUBDIR = "/pbm/sdk";

   /*
    * PbmServiceLocationLookup implementation, see
    * com.vmware.vsphere.client.spbm.PbmServiceLocationLookup #getPbmServiceLocation(
    * com.vmware.vise.vim.commons.vcservice.VcService)
    */
   @Override
   public URI getPbmServiceLocation(VcService vcService)
         throws LocationLookupException {

      URI pbmUri = null;
      String vcServiceUrl = vcService.getServiceUrl();
      if (StringUtils.isEmpty(vcServiceUrl)) {
         _logger.error("getPbmServiceLocation: " +
               "Failed to retrieve the VC URL.");
         throw new LocationLookupException(
            PbmUtil.getLocalizedString("error.FailedToRetrieveVcServiceUrl"));
      }
      try {
         URL vcUrl = new URL(vcServiceUrl);
         URL pbmUrl = new URL(vcUrl.getProtocol(), vcUrl.getHost(),
               vcUrl.getPort(), PBM_SERVICE_SUBDIR);
         pbmUri = pbmUrl.toURI();
         _logger.info(String.format("Constructed SPBM endpoint manually: URI is '%s'",
                                    pbmUri));
      } catch (URISyntaxException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      } catch (MalformedURLException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      }
      return pbmUri;
   }
}
