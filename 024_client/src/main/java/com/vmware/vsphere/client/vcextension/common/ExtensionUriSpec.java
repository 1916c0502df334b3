package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;

/**
 * An extension of a manager server as the data service names it:
 * {@code urn:vri:VcExtension:<server guid>:<extension key>}.
 */
public class ExtensionUriSpec {

   public String serverGuid;

   public String extensionKey;

   /**
    * @return the spec of the extension the URI names, or null when the URI is not of that form
    */
   public static ExtensionUriSpec fromDataServiceUri(URI uri) {
      if (uri == null || !DefaultUriSchemeUtil.isDefaultUri(uri)
            || !"VcExtension".equals(DefaultUriSchemeUtil.getType(uri))) {
         return null;
      }
      String[] segments = DefaultUriSchemeUtil.getIdSegments(uri);
      if (segments.length != 2) {
         return null;
      }
      ExtensionUriSpec spec = new ExtensionUriSpec();
      spec.serverGuid = segments[0];
      spec.extensionKey = segments[1];
      return spec;
   }
}
