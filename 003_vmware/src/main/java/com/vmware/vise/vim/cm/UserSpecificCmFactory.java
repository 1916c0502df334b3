package com.vmware.vise.vim.cm;

/**
 * Gives the component manager for the current user. The registrations it reads
 * are the same for all users, so all are given the one component manager.
 */
public class UserSpecificCmFactory {
   private final ComponentManagerService _componentManagerService;

   public UserSpecificCmFactory(ComponentManagerService componentManagerService) {
      _componentManagerService = componentManagerService;
   }

   public ComponentManagerService getComponentManagerService() {
      return _componentManagerService;
   }
}
