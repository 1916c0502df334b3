package com.vmware.vise.vim.users;

/**
 * A search of the users and groups of a domain.
 */
public class UserDirectorySpec {
   public String domain;
   public String searchString;
   /** Whether the names must equal the search string rather than contain it. */
   public boolean exactMatch;
   public boolean findUsers;
   public boolean findGroups;
}
