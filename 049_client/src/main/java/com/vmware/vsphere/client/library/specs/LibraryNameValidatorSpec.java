package com.vmware.vsphere.client.library.specs;

/**
 * Subscription specification DTO for validating a library name
 */
public class LibraryNameValidatorSpec {
   /**
    * Candidate library name to be checked.
    */
   public String libraryName;
}
