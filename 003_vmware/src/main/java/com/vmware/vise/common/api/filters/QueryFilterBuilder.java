package com.vmware.vise.common.api.filters;

/**
 * A bean whose methods annotated with
 * {@link com.vmware.vise.common.api.filters.annotations.QueryFilter} build the
 * named query filters.
 */
public interface QueryFilterBuilder {
}
