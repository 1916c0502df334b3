/*
 * Keeps all data in two in-memory maps that last only as long as this object. User data sits in a
 * map of user name to a map of uid to the stored UserData; the user is the session's "USER_NAME"
 * value unless getUserData is given one. The data of saveDataWithProperties sits in a flat map
 * under one "uri|path" string key, so the collection lookup is a prefix match on that key.
 * Failures of the user-data methods come back in OperationResult.error rather than as exceptions.
 */
package com.vmware.vise.store.impl;

import com.vmware.vise.store.InvalidArgumentException;
import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.PersistenceScope;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.SearchCondition;
import com.vmware.vise.store.SearchCriteria;
import com.vmware.vise.store.UserData;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the persisted data in memory while the server runs: user data by user
 * (the logged-in user of the current session unless one is named) and uid, and
 * the data of {@link #saveDataWithProperties} by uri and path.
 */
public class PersistenceServiceImpl implements PersistenceService {
   /** The session data key of the logged-in user's name. */
   private static final String USER_NAME_KEY = "USER_NAME";

   /**
    * An inner map is created by the first setUserData for a user, and nothing here ever removes
    * it.
    */
   private final Map<String, Map<String, UserData>> _userData =
         new ConcurrentHashMap<String, Map<String, UserData>>();

   /**
    * Keys come from key(uri, path), so the entry for uri "u" and path "c/x" is kept under "u|c/x".
    */
   private final Map<String, Entry> _data = new ConcurrentHashMap<String, Entry>();

   /** Data kept under a uri and path, with its properties. */
   private static final class Entry {
      final String data;
      final Map<String, String> properties;

      Entry(String data, Map<String, String> properties) {
         this.data = data;
         // The properties are copied, so later changes to the caller's map do not change the
         // stored entry. Null becomes an empty map, which only an empty or null filter in
         // loadDataByProperties matches.
         this.properties = properties != null ? new HashMap<String, String>(properties)
               : new HashMap<String, String>();
      }
   }

   @Override
   public OperationResult getUserData(String uid, String userName, PersistenceScope scope) {
      OperationResult result = new OperationResult();
      // A named user reads that user's data. Otherwise the session user is used, and with neither
      // one the call returns an error instead of throwing.
      String user = userName != null ? userName : currentUser();
      if (user == null) {
         result.error = new IllegalStateException("No user is logged in");
         return result;
      }
      Map<String, UserData> data = _userData.get(user);
      // An unknown user or uid gives a null result and no error. The uid must not be null, since
      // ConcurrentHashMap.get throws NullPointerException for a null key.
      result.result = data != null ? data.get(uid) : null;
      return result;
   }

   @Override
   public OperationResult queryUserData(String uid, SearchCriteria criteria, PersistenceScope scope) {
      OperationResult result = new OperationResult();
      // Unlike getUserData, a query always reads the session user's data.
      String user = currentUser();
      if (user == null) {
         result.error = new IllegalStateException("No user is logged in");
         return result;
      }
      List<UserData> found = new ArrayList<UserData>();
      Map<String, UserData> data = _userData.get(user);
      // Unsupported criteria surface only while a stored item is being tested. A user with no data
      // therefore gets an empty array and no error, even for bad criteria.
      try {
         if (data != null) {
            for (UserData userData : data.values()) {
               if ((uid == null || uid.equals(userData.metadata.uid))
                     && matches(userData, criteria)) {
                  found.add(userData);
               }
            }
         }
      } catch (InvalidArgumentException e) {
         result.error = e;
         return result;
      }
      // Nothing found gives an empty array, not null.
      result.result = found.toArray(new UserData[0]);
      return result;
   }

   /**
    * Every condition must hold, and null criteria or conditions match everything. Values are
    * compared as text, so a value of Integer 42 matches a condition value "42", and a null value
    * never matches.
    */
   private static boolean matches(UserData userData, SearchCriteria criteria) {
      if (criteria == null || criteria.conditions == null) {
         return true;
      }
      for (SearchCondition condition : criteria.conditions) {
         // Conditions are checked in order, and the loop returns at the first one that fails. An
         // unsupported operator or key that comes after it is then never reached.
         if (!"=".equals(condition.op)) {
            throw new InvalidArgumentException("Unsupported search operator: " + condition.op);
         }
         Object actual;
         if ("uid".equals(condition.key)) {
            actual = userData.metadata.uid;
         } else if ("value".equals(condition.key)) {
            actual = userData.value;
         } else {
            throw new InvalidArgumentException("Unsupported search key: " + condition.key);
         }
         if (actual == null || !actual.toString().equals(condition.value)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public OperationResult setUserData(UserData userData, boolean encrypted, PersistenceScope scope) {
      OperationResult result = new OperationResult();
      String user = currentUser();
      if (user == null) {
         result.error = new IllegalStateException("No user is logged in");
      } else if (userData == null || userData.metadata == null || userData.metadata.uid == null) {
         result.error = new InvalidArgumentException("The user data has no uid");
      } else {
         // computeIfAbsent creates the user's map once even under concurrent calls. put replaces
         // any data with the same uid, and the caller's object itself is stored and returned.
         _userData.computeIfAbsent(user, u -> new ConcurrentHashMap<String, UserData>())
               .put(userData.metadata.uid, userData);
         result.result = userData;
      }
      return result;
   }

   @Override
   public String loadData(String uri, String path) {
      Entry entry = _data.get(key(uri, path));
      return entry != null ? entry.data : null;
   }

   @Override
   public void saveDataWithProperties(String uri, String path, String data,
         Map<String, String> properties) {
      _data.put(key(uri, path), new Entry(data, properties));
   }

   @Override
   public String[] loadDataByProperties(String uri, String collection,
         Map<String, String> properties) {
      // For uri "u" and collection "c" the prefix is "u|c/". That matches the paths "c/x" and
      // "c/x/y" but not "c2/x".
      String prefix = key(uri, collection) + "/";
      List<String> found = new ArrayList<String>();
      for (Map.Entry<String, Entry> e : _data.entrySet()) {
         // Each filter entry must appear with an equal value among the entry's properties. A null
         // filter matches every entry in the collection.
         if (e.getKey().startsWith(prefix) && (properties == null
               || e.getValue().properties.entrySet().containsAll(properties.entrySet()))) {
            found.add(e.getValue().data);
         }
      }
      return found.toArray(new String[0]);
   }

   @Override
   public void deleteData(String uri, String path) {
      _data.remove(key(uri, path));
   }

   private static String key(String uri, String path) {
      return uri + "|" + path;
   }

   private static String currentUser() {
      // Null when the session holds no user name; the user-data methods turn that into an error
      // result.
      return (String) SessionUtil.getData(USER_NAME_KEY);
   }
}
