package com.vmware.vise.data.query;

/**
 * How a {@link CompositeConstraint} combines its nested constraints. EXCEPT selects the objects of
 * the first constraint that none of the others selects.
 */
public enum Conjoiner {
   AND,
   OR,
   EXCEPT
}
