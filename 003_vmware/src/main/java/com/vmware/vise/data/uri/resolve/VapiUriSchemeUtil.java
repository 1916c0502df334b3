package com.vmware.vise.data.uri.resolve;

/**
 * Newer name of {@link com.vmware.vise.data.uri.VapiUriSchemeUtil}.
 */
public final class VapiUriSchemeUtil extends com.vmware.vise.data.uri.VapiUriSchemeUtil {
   private VapiUriSchemeUtil() {
   }
}
