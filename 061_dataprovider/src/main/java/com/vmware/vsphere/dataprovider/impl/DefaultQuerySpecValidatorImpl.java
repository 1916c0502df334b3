package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vsphere.dataprovider.QuerySpecValidator;

/**
 * Default implementation for QuerySpec validation.
 */
public class DefaultQuerySpecValidatorImpl implements QuerySpecValidator {

   /**
    * Accepts every querySpec without checking it.
    */
   @Override
   public void validate(ResourceModelTypes.QuerySpec querySpec) {

   }

}
