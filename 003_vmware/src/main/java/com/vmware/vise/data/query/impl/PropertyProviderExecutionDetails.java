/*
 * Holds the timing of one property provider call, fixed at construction: the provider, an
 * invocation id, the elapsed time, the query and the property specs the provider was asked for.
 * ProfilingUtil compares the elapsed time with the property provider threshold and logs the
 * query's name.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;

/**
 * How long one property provider call took, for which query and properties.
 */
public class PropertyProviderExecutionDetails {
   private final PropertyProviderAdapter _propertyProvider;
   private final String _invocationId;
   /**
    * Milliseconds, as ProfilingUtil reports it.
    */
   private final long _elapsedTime;
   private final QuerySpec _querySpec;
   /**
    * Kept as passed, not copied.
    */
   private final PropertySpec[] _propertySpecs;

   PropertyProviderExecutionDetails(PropertyProviderAdapter propertyProvider, String invocationId,
         long elapsedTime, QuerySpec querySpec, PropertySpec[] propertySpecs) {
      _propertyProvider = propertyProvider;
      _invocationId = invocationId;
      _elapsedTime = elapsedTime;
      _querySpec = querySpec;
      _propertySpecs = propertySpecs;
   }

   public PropertyProviderAdapter getPropertyProvider() {
      return _propertyProvider;
   }

   public String getInvocationId() {
      return _invocationId;
   }

   public long getElapsedTime() {
      return _elapsedTime;
   }

   public QuerySpec getQuerySpec() {
      return _querySpec;
   }

   public PropertySpec[] getPropertySpecs() {
      return _propertySpecs;
   }
}
