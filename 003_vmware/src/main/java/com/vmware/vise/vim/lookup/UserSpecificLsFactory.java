package com.vmware.vise.vim.lookup;

/**
 * Gives the lookup service for the current user. The registrations it reads are
 * the same for all users, so all are given the one lookup service.
 */
public class UserSpecificLsFactory {
   private final LookupService _lookupService;

   public UserSpecificLsFactory(LookupService lookupService) {
      _lookupService = lookupService;
   }

   public LookupService getLookupService() {
      return _lookupService;
   }
}
