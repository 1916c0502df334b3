package com.vmware.vsphere.client.common.error;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * A utility which hides the logic of converting a corresponding object to error stack.
 * The logic is based on the type of the object that was passed.
 * This interface is invariant to whether the object is a method fault, exception or anything 
 * else that can be converted to an error stack.
 * 
 *
 */
public interface ErrorStackResolver {

   /**
    * Returns an array of handled type names.
    * 
    * @return an array of handled type names
    */
   String[] getHandledTypeNames();
   
   /**
    * Resolves the specified error object into a typed error stack.
    * 
    * @param vcService vc service to the server against which error stack is going to be resolved
    * @param errorObjectCandidate possible error object
    * @return typed error stack
    */
   ErrorStack resolve(VcService vcService, Object errorObjectCandidate);
}
