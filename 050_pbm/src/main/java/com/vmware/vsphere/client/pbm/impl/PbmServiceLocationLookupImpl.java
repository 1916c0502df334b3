/*
 * Derives the PBM SDK endpoint from the VcService URL by keeping its protocol, host and port and
 * replacing the path with /pbm/sdk. A VC URL that is missing or empty, cannot be parsed, or cannot
 * be converted to a URI is logged and reported as a LocationLookupException.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.pbm.LocationLookupException;
import com.vmware.vsphere.client.pbm.PbmServiceLocationLookup;
import com.vmware.vsphere.client.pbm.util.PbmUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PbmServiceLocationLookupImpl implements PbmServiceLocationLookup {

   private static final Log _logger = LogFactory.getLog(PbmServiceLocationLookupImpl.class);

   private static final String PBM_SERVICE_SUBDIR = "/pbm/sdk";

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vsphere.client.pbm.PbmServiceLocationLookup#
    * getPbmServiceLocation(com.vmware.vise.vim.commons.vcservice.VcService)
    */
   @Override
   public URI getPbmServiceLocation(VcService vcService)
         throws LocationLookupException {
      String vcServiceUrl = vcService.getServiceUrl();
      if (StringUtil.isNullOrEmpty(vcServiceUrl)) {
         _logger.error("getPbmServiceLocation: Failed to retrieve the VC URL.");
         throw new LocationLookupException(PbmUtil.getLocalizedString(
               "error.FailedToRetrieveVcServiceUrl"));
      }

      try {
         URL url = new URL(vcServiceUrl);
         URI pbmServiceUri = new URL(url.getProtocol(), url.getHost(),
               url.getPort(), PBM_SERVICE_SUBDIR).toURI();
         return pbmServiceUri;
      } catch (URISyntaxException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      } catch (MalformedURLException e) {
         _logger.error(e);
         throw new LocationLookupException(e);
      }
   }
}
