package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PersonDetails;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.h5.pscui.model.GroupDetailsSpec;
import com.vmware.vsphere.client.h5.pscui.model.GroupSpec;
import com.vmware.vsphere.client.h5.pscui.model.PersonDetailsSpec;
import com.vmware.vsphere.client.h5.pscui.model.PersonUserSpec;
import com.vmware.vsphere.client.h5.pscui.model.UserOrGroupSearchResultSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides conversion to and from PersonUser, Group and PrincipalId types
 *
 */
public class UserOrGroupSpecMapper {

   /**
    * Converts an array of PersonUsers and an array of Groups into {@link UserOrGroupSearchResultSpec}
    * @param users array of {@link PersonUser}
    * @param groups array of {@link Group}
    * @return {@link UserOrGroupSearchResultSpec}
    */
   public static UserOrGroupSearchResultSpec map(PersonUser[] users, Group[] groups) {
      // A null or empty array leaves that side unset on the result rather than setting an empty
      // array.
      UserOrGroupSearchResultSpec resultSpec = new UserOrGroupSearchResultSpec();
      if (users != null && users.length > 0) {
         List<PersonUserSpec> userSpecs = new ArrayList<PersonUserSpec>();
         for (PersonUser user : users) {
            // A null element maps to null, so the result array can hold null entries.
            userSpecs.add(map(user));
         }
         resultSpec.setUsers(userSpecs.toArray(new PersonUserSpec[0]));
      }

      if (groups != null && groups.length > 0) {
         List<GroupSpec> groupSepcs = new ArrayList<GroupSpec>();
         for (Group group : groups) {
            groupSepcs.add(map(group));
         }
         resultSpec.setGroups(groupSepcs.toArray(new GroupSpec[0]));
      }

      return resultSpec;
   }

   /**
    * Converts a PersonUser into {@link PersonUserSpec}
    * @param user {@link PersonUser}
    * @return user {@link PersonUserSpec}
    */
   public static PersonUserSpec map(PersonUser user) {
      if (user == null) {
         return null;
      }

      PersonUserSpec userSpec = new PersonUserSpec();
      // With no id, name and domain stay unset, but the flags and details are still copied.
      PrincipalId id = user.getId();
      if (id != null) {
         userSpec.setName(id.name);
         userSpec.setDomain(id.domain);
      }
      userSpec.setDisabled(user.isDisabled());
      userSpec.setLocked(user.isLocked());
      // Null details map to null through the private overload.
      userSpec.setDetails(map(user.details));

      return userSpec;
   }

   /**
    * Converts a {@link PersonUserSpec} to {@link PersonUser}
    * @param personUserSpec {@link PersonUserSpec}
    * @return {@link PersonUser}
    */
   public static PersonUser map(PersonUserSpec personUserSpec) {
      if (personUserSpec == null) {
         return null;
      }

      PersonUser personUser = new PersonUser();

      // A PrincipalId is always created, even when the spec's name and domain are null.
      PrincipalId id = new PrincipalId();
      id.setDomain(personUserSpec.getDomain());
      id.setName(personUserSpec.getName());

      personUser.setId(id);
      personUser.setDisabled(personUserSpec.isDisabled());
      personUser.setLocked(personUserSpec.isLocked());
      personUser.setDetails(map(personUserSpec.getDetails()));

      return personUser;
   }

   /**
    * Private, unlike the reverse mapping; reached only through map(PersonUser).
    */
   private static PersonDetailsSpec map(PersonDetails details) {
      if (details == null) {
         return null;
      }

      PersonDetailsSpec detailsSpec = new PersonDetailsSpec();
      detailsSpec.setFirstName(details.firstName);
      detailsSpec.setLastName(details.lastName);
      detailsSpec.setDescription(details.description);
      detailsSpec.setEmail(details.emailAddress);
      detailsSpec.setUpn(details.userPrincipalName);

      return detailsSpec;
   }

   /**
    * Converts {@link PersonDetailsSpec} into {@link PersonDetails}
    * @param detailsSpec {@link PersonDetailsSpec}
    * @return {@link PersonDetails}
    */
   public static PersonDetails map(PersonDetailsSpec detailsSpec) {
      if (detailsSpec == null) {
         return null;
      }

      PersonDetails personDetails = new PersonDetails();
      personDetails.setFirstName(detailsSpec.getFirstName());
      personDetails.setLastName(detailsSpec.getLastName());
      personDetails.setDescription(detailsSpec.getDescription());
      personDetails.setEmailAddress(detailsSpec.getEmail());
      personDetails.setUserPrincipalName(detailsSpec.getUpn());

      return personDetails;
   }

   /**
    * Converts {@link Group} into {@link GroupSpec}
    * @param group {@link Group}
    * @return {@link GroupSpec}
    */
   public static GroupSpec map(Group group) {
      if (group == null) {
         return null;
      }

      GroupSpec groupSpec = new GroupSpec();
      // As with users, a missing id leaves name and domain unset.
      PrincipalId id = group.getId();
      if (id != null) {
         groupSpec.setName(id.name);
         groupSpec.setDomain(id.domain);
      }
      // Null group details map to null.
      groupSpec.setDetails(map(group.details));

      return groupSpec;
   }

   /**
    * Converts {@link GroupSpec} into {@link Group}
    * @param groupSpec {@link GroupSpec}
    * @return {@link Group}
    */
   public static Group map(GroupSpec groupSpec) {
      if (groupSpec == null) {
         return null;
      }

      Group group = new Group();

      // A PrincipalId is always created, even when name and domain are null.
      PrincipalId id = new PrincipalId();
      id.setName(groupSpec.getName());
      id.setDomain(groupSpec.getDomain());

      group.setId(id);
      group.setDetails(map(groupSpec.getDetails()));

      return group;
   }

   /**
    * Converts {@link GroupDetails} into {@link GroupDetailsSpec}
    * @param groupDetails {@link GroupDetails}
    * @return {@link GroupDetailsSpec}
    */
   public static GroupDetailsSpec map(GroupDetails groupDetails) {
      if (groupDetails == null) {
         return null;
      }

      GroupDetailsSpec detailsSpec = new GroupDetailsSpec();
      detailsSpec.setDescription(groupDetails.description);

      return detailsSpec;
   }

   /**
    * Converts {@link GroupDetailsSpec} into {@link GroupDetails}
    * @param groupDetailsSpec {@link GroupDetailsSpec}
    * @return {@link GroupDetails}
    */
   public static GroupDetails map(GroupDetailsSpec groupDetailsSpec) {
      if (groupDetailsSpec == null) {
         return null;
      }

      GroupDetails details = new GroupDetails();
      details.setDescription(groupDetailsSpec.getDescription());

      return details;
   }

   /**
    * Converts a PrincipalId into string
    * @param id {@link PrincipalId}
    * @return String
    */
   public static String map(PrincipalId id) {
      if (id == null) {
         return null;
      }

      // A null or empty domain yields the bare name; otherwise name "admin" and domain "local"
      // give "admin@local".
      if (StringUtil.isNullOrEmpty(id.getDomain())) {
         return id.getName();
      }

      return StringUtil.appendStrings(id.getName(), "@", id.getDomain());
   }

   /**
    * Converts a String into PrincipalId
    * @param upn String
    * @return {@link PrincipalId}
    */
   public static PrincipalId map(String upn) {
      // Null or empty input yields null, not an empty PrincipalId.
      if (StringUtil.isNullOrEmpty(upn)) {
         return null;
      }
      PrincipalId id = new PrincipalId();
      // Input without "@" gets a name only, with the domain left unset, and map(PrincipalId) turns
      // that back into the same bare string.
      if (upn.contains("@")) {
         // The split into user and domain is left to SsoUtil.
         id.setName(SsoUtil.getUserName(upn));
         id.setDomain(SsoUtil.getDomainName(upn));
      } else {
         id.setName(upn);
      }
      return id;
   }
}
