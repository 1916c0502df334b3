/*
 * Loads the user's recent-item uids at construction, from the persistence service as one
 * '~'-joined string, and keeps them in memory with the most recent first. Nothing is written back
 * until commitChanges, which also trims the list to its first ten entries. Each getInstance call
 * builds a new object that reads the current stored data, so separate instances never see each
 * other's uncommitted pushes.
 */
package com.vmware.vsphere.client.history.impl;

import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.UserData;
import com.vmware.vise.store.UserDataMetadata;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

/**
 * Provides operations for managing recent history data from persistence store.
 */
public class RecentItemsPersistenceStore {
   private static final String RECENT_ITEMS_DATA_PATH = "recentitems";
   private static final String RECENT_ITEMS_DATA_UID = "vmware.vsphere.client.settings.recentitems";
   /**
    * Uids must not contain this character, or they split into several entries when read back.
    */
   private static final char DELIMITER = '~';
   /**
    * The limit applies only at commit, so getList before a commit can return more entries.
    */
   private int MAX_ITEMS = 10;

   private PersistenceService _persistenceService;
   private ArrayList<String> _list;
   private UserData _userData;

   public static RecentItemsPersistenceStore getInstance(PersistenceService persistenceService) {
      return new RecentItemsPersistenceStore(persistenceService);
   }

   public RecentItemsPersistenceStore(PersistenceService persistenceService) {
      _persistenceService = persistenceService;
      _userData = getUserHistoryData();
      _list = new ArrayList<String>();
      if (_userData != null) {
         // Commons-lang split drops empty tokens, so "a~~b" gives [a, b] and an empty value gives
         // an empty list.
         String[] items = StringUtils.split((String)_userData.value, DELIMITER);
         Collections.addAll(_list, items);
      }
   }

   /**
    * An existing uid is moved to the front: [a, b, c] with push(b) becomes [b, a, c].
    */
   public void push(String uid) {
      // remove if exists
      _list.remove(uid);
      // then add to first element
      _list.add(0, uid);
   }

   /**
    * Retrieves a list with recently visited objects (user history).
    * If no items are available then the array will be empty.
    */
   public String[] getList() {
      return _list.toArray(new String[_list.size()]);
   }

   /**
    * Commits changes made in the UserData object to the persistence store
    */
   public void commitChanges() {
      // With 12 entries, clearing the subList view removes indexes 10 and 11 from the list itself.
      if (_list.size() > MAX_ITEMS) {
         _list.subList(MAX_ITEMS, _list.size()).clear();
      }

      saveUserHistory(_list.toArray(new String[_list.size()]));
   }

   private UserData getUserHistoryData() {
      // Any error or empty result counts as no history; the first save then creates fresh
      // UserData.
      OperationResult userDataResult = _persistenceService.getUserData(getPersistenceUid(RECENT_ITEMS_DATA_UID), null, null);
      if (userDataResult != null && userDataResult.error == null && userDataResult.result != null) {
         return (UserData) userDataResult.result;
      }
      return null;
   }

   private void saveUserHistory(String[] data) {
      String dataStr = StringUtils.join(data, DELIMITER);

      // The first save for a user builds metadata under the same path-prefixed uid that the read
      // uses, so the next construction finds the data.
      if (_userData == null) {
         _userData = new UserData();
         UserDataMetadata metadata = new UserDataMetadata();
         metadata.uid = getPersistenceUid(RECENT_ITEMS_DATA_UID);
         _userData.metadata = metadata;
      }

      _userData.value = dataStr;
      _persistenceService.setUserData(_userData, false, null);
   }

   /**
    * Prefixes the path, giving "recentitems/" followed by the suffix.
    */
   private String getPersistenceUid(String uidSuffix) {
      return RECENT_ITEMS_DATA_PATH + "/" + uidSuffix;
   }
}
