package com.vmware.vise.data.mutation;

/**
 * Marks a bean whose public mutation methods (apply, add, remove, validate,
 * applyOnMultiEntity, ...) the {@link MutationService} dispatches to, by the
 * class of the spec their last parameter takes.
 */
public interface MutationProvider {
}
