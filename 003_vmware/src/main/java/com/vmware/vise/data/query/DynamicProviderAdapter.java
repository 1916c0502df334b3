package com.vmware.vise.data.query;

/**
 * A data adapter that may answer queries of any type, including properties no property provider
 * serves. Its response carries {@link DynamicProviderResultSet}s.
 */
public interface DynamicProviderAdapter extends DataProviderAdapter {
}
