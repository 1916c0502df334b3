package com.vmware.vsphere.client.admin.impl;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Contains a collection list of UI extensions which are excluded for the given
 * users.
 * </p>
 */
@XmlRootElement
public class UserGroup {

   private static final String VALUE_SEPARATOR = ",";

   private String _name;

   private Collection<String> _associatedUsers;

   private Collection<String> _excludedExtensionsId;

   public String getName() {
      return _name;
   }

   public void setName(String value) {
      _name = value;
   }

   /**
    * Get the associated users.
    * 
    * @return The associated user collection converted to comma separated
    *         values. When deserializing the users will be converted in a
    *         collection.
    */
   public String getAssociatedUsers() {
      // Joins without spaces, so "a , b" read in comes back out as "a,b".
      return StringUtils.join(_associatedUsers, VALUE_SEPARATOR);
   }

   /**
    * The users whose UI extensions should be customized as comma separated
    * values.
    * 
    * @param value
    *           The users' names. Cannot be null nor empty.
    */
   public void setAssociatedUsers(String value) {
      // An empty or missing value is rejected with an exception, so the groupName check in the
      // service never sees this group.
      if (StringUtils.isEmpty(value)) {
         throw new IllegalArgumentException("value cannot be null.");
      }

      _associatedUsers = new ArrayList<String>();
      // Names are trimmed after splitting, e.g. " a, b " becomes [a, b]. Trailing empty parts are
      // dropped by split.
      String[] userNames = value.split(VALUE_SEPARATOR);
      for (String userName : userNames) {
         _associatedUsers.add(userName.trim());
      }
   }

   /**
    * Used by the internal implementation.
    * 
    * @return The name of the associated users.
    */
   public Collection<String> getAssociatedUserCollection() {
      // Returns the live list. Changes made through it affect the group.
      return _associatedUsers;
   }

   /**
    * Gets the ids of the excluded UI extensions for this group.
    * 
    * @return The serialized collection of strings.
    */
   public String getExcludedExtensionsId() {
      return StringUtils.join(_excludedExtensionsId, VALUE_SEPARATOR);
   }

   /**
    * Comma seperated extesion id's.
    * 
    * @param value
    *           The extensions id's to be excluded. Cannot be null nor empty.
    */
   public void setExcludedExtensionsId(String value) {
      if (StringUtils.isEmpty(value)) {
         throw new IllegalArgumentException("value cannot be null.");
      }

      _excludedExtensionsId = new ArrayList<String>();
      // Split and trimmed the same way as the users, e.g. "x, y" becomes [x, y].
      String[] extensionIds = value.split(VALUE_SEPARATOR);
      for (String extensionId : extensionIds) {
         _excludedExtensionsId.add(extensionId.trim());
      }
   }

   /**
    * Used by the internal implementation.
    * 
    * @return The excluded extension id collection.
    */
   public Collection<String> getExcludedExtensionsIdCollection() {

      return _excludedExtensionsId;
   }
}
