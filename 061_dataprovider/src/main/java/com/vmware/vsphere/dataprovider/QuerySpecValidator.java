package com.vmware.vsphere.dataprovider;

import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vapi.std.errors.InvalidArgument;

/**
 * Interface for generic querySpec validator.
 */
public interface QuerySpecValidator {

   /**
    * This validate method validates QuerySpec and its contents.
    * @param querySpec, the QuerySpec that is validated.
    * @throws InvalidArgument if the querySpec has invalid arguments.
    */
   public void validate(ResourceModelTypes.QuerySpec querySpec) throws InvalidArgument;

}
