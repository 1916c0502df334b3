package com.vmware.vise.core.model.mutation;

/**
 * The newer name of {@link com.vmware.vise.core.model.EntitySpecPair}.
 */
public class EntitySpecPair extends com.vmware.vise.core.model.EntitySpecPair {
}
