package com.vmware.vise.data.query.internal;

/**
 * Newer name of {@link com.vmware.vise.data.query.PropertyProviderBean}; beans that implement it
 * are served the same way.
 */
public interface PropertyProviderBean extends com.vmware.vise.data.query.PropertyProviderBean {
}
