package com.vmware.vise.store;

import java.util.Map;

/**
 * Keeps small pieces of data of the client's users (settings, recent items,
 * UI entities) across sessions.
 */
public interface PersistenceService {

   /**
    * @param uid the id of the data
    * @param userName the user whose data is read; null for the current user
    * @param scope where the data is kept; null for {@link PersistenceScope#DEFAULT}
    * @return a result whose {@code result} is the {@link UserData}, or null
    *       when there is none, or whose {@code error} tells why it failed
    */
   OperationResult getUserData(String uid, String userName, PersistenceScope scope);

   /**
    * @param uid the id of the data, may be null to match by the criteria only
    * @param criteria conditions on the data's metadata ({@code uid}) or value
    * @param scope where the data is kept; null for {@link PersistenceScope#DEFAULT}
    * @return a result whose {@code result} is a {@link UserData}[] of the
    *       current user's data that matches
    */
   OperationResult queryUserData(String uid, SearchCriteria criteria, PersistenceScope scope);

   /**
    * Keeps the data of the current user under its metadata's uid, replacing
    * the data kept there.
    *
    * @param userData the data
    * @param encrypted whether the value is to be kept encrypted
    * @param scope where the data is kept; null for {@link PersistenceScope#DEFAULT}
    * @return a result whose {@code error} tells why it failed
    */
   OperationResult setUserData(UserData userData, boolean encrypted, PersistenceScope scope);

   /**
    * @return the data kept under the path of the uri, null when there is none
    */
   String loadData(String uri, String path);

   /**
    * Keeps the data under the path of the uri with the properties, replacing
    * the data kept there.
    */
   void saveDataWithProperties(String uri, String path, String data, Map<String, String> properties);

   /**
    * @return the data kept in the collection (the first segment of the path)
    *       of the uri whose properties include all the given ones
    */
   String[] loadDataByProperties(String uri, String collection, Map<String, String> properties);

   /**
    * Drops the data kept under the path of the uri.
    */
   void deleteData(String uri, String path);
}
