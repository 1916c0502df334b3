/*
 * Looks up the object type spec registered for a given object type string.
 */
package com.vmware.vsphere.client.h5.perspective.tree;

import com.vmware.vise.mvc.model.ObjectTypeSpec;

/**
 * Extension object type service
 *
 */
public interface ExtensionObjectTypeService {
   public ObjectTypeSpec findForType(final String objectType);
}
