package com.vmware.vise.data.query;

/**
 * Marker of a bean whose getters serve properties: {@code getXxx(ref[, param])} annotated with
 * {@link type} serves property {@code xxx}, one annotated with
 * {@link com.vmware.vise.data.ModelMetadata} the property it names.
 */
public interface PropertyProviderBean {
}
