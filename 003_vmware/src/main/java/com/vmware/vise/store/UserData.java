package com.vmware.vise.store;

/**
 * A piece of data kept for a user.
 */
public class UserData {

   /** The data's id. */
   public UserDataMetadata metadata;

   /** The data. */
   public Object value;

   /** Who else may read the data. */
   public Permission[] sharedPermissions;
}
