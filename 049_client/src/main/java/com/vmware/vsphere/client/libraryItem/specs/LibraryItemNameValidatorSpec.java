package com.vmware.vsphere.client.libraryItem.specs;

import java.net.URI;

/**
 * Used in the name uniqueness check linking schema
 */
public class LibraryItemNameValidatorSpec
{
   /**
    * No default is set, so the array may be null or empty.
    */
   public String[] libraryItemNames;
   public URI libraryUri;
}
