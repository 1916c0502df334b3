package com.vmware.vise.data.uri.resolve;

/**
 * Newer name of {@link com.vmware.vise.data.uri.DefaultUriSchemeUtil}.
 */
public final class DefaultUriSchemeUtil extends com.vmware.vise.data.uri.DefaultUriSchemeUtil {
   private DefaultUriSchemeUtil() {
   }
}
