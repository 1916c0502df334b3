package com.vmware.vsphere.client.drs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;

/**
 * Base of the query bindings that are {@link IdentifiableModel}s: the provider is the object the
 * binding was filled from.
 */
public class IdentifiableModelImpl extends IdentifiableQueryBinding implements IdentifiableModel {
}
