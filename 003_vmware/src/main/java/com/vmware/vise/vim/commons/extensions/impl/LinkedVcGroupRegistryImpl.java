package com.vmware.vise.vim.commons.extensions.impl;

import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of one user session, kept in the session's data under
 * {@link #SESSION_KEY}.
 */
public class LinkedVcGroupRegistryImpl implements LinkedVcGroupRegistry {
   /** The key of the registry in the session data. */
   public static final String SESSION_KEY = LinkedVcGroupRegistry.class.getName();

   private final List<LinkedVcGroup> _groups = new CopyOnWriteArrayList<LinkedVcGroup>();
   private final List<LinkedVcGroup> _startupGroups = new CopyOnWriteArrayList<LinkedVcGroup>();

   private final Utils _utils = new Utils() {
      @Override
      public LinkedVcGroup[] getStartupLinkedVcGroups() {
         return _startupGroups.toArray(new LinkedVcGroup[0]);
      }

      @Override
      public void addStartupLinkedVcGroup(LinkedVcGroup group) {
         _startupGroups.add(group);
         _groups.add(group);
      }
   };

   /**
    * Makes the registry the one of the client's data, so that it is found by the
    * client's id (e.g. from threads without the HTTP session).
    */
   public void setClientId(String clientId) {
      if (clientId != null) {
         SessionUtil.setData(SESSION_KEY, this, clientId);
      }
   }

   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      return _groups.toArray(new LinkedVcGroup[0]);
   }

   @Override
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid) {
      for (LinkedVcGroup group : _groups) {
         if (group.getVcService(serviceUuid) != null) {
            return group;
         }
      }
      return null;
   }

   @Override
   public void removeLinkedVcGroup(LinkedVcGroup group) {
      _groups.remove(group);
      _startupGroups.remove(group);
   }

   @Override
   public Utils getUtils() {
      return _utils;
   }
}
