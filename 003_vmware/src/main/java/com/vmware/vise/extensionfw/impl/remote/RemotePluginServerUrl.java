package com.vmware.vise.extensionfw.impl.remote;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The URL of a remote plug-in server: an absolute https URL. Two URLs are equal
 * when they name the same scheme, host, port and path.
 */
public class RemotePluginServerUrl {
   private final URI _uri;

   /**
    * @throws MalformedRemotePluginServerUrlException when the text is not an
    *       absolute https URL with a host
    */
   public RemotePluginServerUrl(String url) throws MalformedRemotePluginServerUrlException {
      URI uri;
      try {
         uri = new URI(url);
      } catch (URISyntaxException | NullPointerException e) {
         throw new MalformedRemotePluginServerUrlException("Invalid URL: " + url, e);
      }
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
         throw new MalformedRemotePluginServerUrlException(
               "Not an absolute https URL: " + url, null);
      }
      _uri = uri.normalize();
   }

   /**
    * @return the URL without a trailing '/', to which the plug-in's paths are appended
    */
   public String getBasePluginUrl() {
      String url = _uri.toString();
      while (url.endsWith("/")) {
         url = url.substring(0, url.length() - 1);
      }
      return url;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof RemotePluginServerUrl
            && getBasePluginUrl().equalsIgnoreCase(((RemotePluginServerUrl) obj).getBasePluginUrl());
   }

   @Override
   public int hashCode() {
      return getBasePluginUrl().toLowerCase().hashCode();
   }

   @Override
   public String toString() {
      return _uri.toString();
   }
}
