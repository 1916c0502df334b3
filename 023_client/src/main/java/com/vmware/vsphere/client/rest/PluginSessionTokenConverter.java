/*
 * Converts a serialized string into a PluginSessionToken as a Spring Converter, warning when it
 * cannot be deserialized.
 */
package com.vmware.vsphere.client.rest;

import com.vmware.vise.plugin.session.PluginSessionToken;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.convert.converter.Converter;

public class PluginSessionTokenConverter implements Converter<String, PluginSessionToken> {
   private static final Log _logger =
         LogFactory.getLog(PluginSessionTokenConverter.class);

   @Override
   public PluginSessionToken convert(final String serializedToken) {

      PluginSessionToken psid = PluginSessionToken.fromString(serializedToken);
      // A null token is logged and passed back as is, not thrown, so callers must handle null.
      if (psid == null) {
         _logger.warn("Session token cannot be deserialized.");
      }
      return psid;
   }
}
