package com.vmware.vise.store;

/**
 * The id of a piece of user data.
 */
public class UserDataMetadata {

   /** The id of the data. */
   public String uid;
}
