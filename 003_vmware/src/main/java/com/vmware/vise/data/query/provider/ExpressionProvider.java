package com.vmware.vise.data.query.provider;

/**
 * Marker of a bean whose methods, annotated with
 * {@link com.vmware.vise.data.query.provider.annotation.TypeExpression},
 * {@link com.vmware.vise.data.query.provider.annotation.PropertyExpression} or
 * {@link com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression}, define a
 * type, property or relation by a constraint over other ones.
 */
public interface ExpressionProvider {
}
