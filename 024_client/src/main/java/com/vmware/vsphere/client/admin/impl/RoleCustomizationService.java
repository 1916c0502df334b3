package com.vmware.vsphere.client.admin.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of {@link DataProviderAdapter} responsible for transfering the
 * CustomizedUserGroup information to the client side.
 */
@type(RoleCustomizationService.CUSTOMIZED_USER_GROUP)
public class RoleCustomizationService
      implements DataProviderAdapter {

   final private static Log _logger = LogFactory
         .getLog(RoleCustomizationService.class);

   /***********************************************************************
    * Constants
    ***********************************************************************/

   // Public constants

   /** The type of the resource which will be accessed. */
   public static final String CUSTOMIZED_USER_GROUP   = "CustomizedUserGroup";

   /** The property name for excluded ext id. */
   public static final String EXCLUDED_UI_EXTENSIONS  = "excludedUiExtensions";

   /** The property name for group name. */
   public static final String GROUP_NAME              = "groupName";

   // Private constants

   private final static String DEFAULT_USER_GROUP_FILE = MixedUtil.CLIENT_APP_DATA_FOLDER
         + MixedUtil.FILE_SEPARATOR + "userGroups.xml";

   /***********************************************************************
    * Members.
    ***********************************************************************/

   private final Collection<UserGroup> _userGroups    = new ArrayList<UserGroup>();

   /** Used to get the logged in user's name. */
   private UserSessionService          _userSessionService;

   private URL                         _userGroupURL;

   /***********************************************************************
    * Constructors
    ***********************************************************************/

   /**
    * Constructor for RoleCustomizationService.
    * 
    * @param userSessionService
    *           The user session service used to get the user name. Cannot be
    *           null.
    */
   public RoleCustomizationService(UserSessionService userSessionService) {
      // If the default URL cannot be built, null is passed on and loading is left to handle it.
      this(userSessionService, getDefaultUserGroupFileURL());
   }

   /**
    * Constructor for RoleCustomizationService with a given user group file.
    * 
    * @param userSessionService
    *           The user session service used to get the user name.
    * @param userGroupURL
    *           The URL of the user group file.
    */
   public RoleCustomizationService(UserSessionService userSessionService,
         URL userGroupURL) {
      _userSessionService = userSessionService;
      _userGroupURL = userGroupURL;
      // Loading never throws. A missing or broken file just leaves the group list empty, so no
      // user gets customizations.
      loadUserGroups();
   }

   /***********************************************************************
    * DataProviderAdapter implementation.
    ***********************************************************************/

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vise.data.query.DataProviderAdapter#getData(com.vmware.vise
    * .data.query.RequestSpec)
    */
   @Override
   public Response getData(RequestSpec request) {
      ValidationUtil.paramsNotNull(request);

      QuerySpec[] querySpecs = request.querySpec;
      ValidationUtil.paramsNotNull(querySpecs);

      // One ResultSet per QuerySpec, at the same index. An invalid spec puts an error in its own
      // slot instead of failing the whole response.
      ResultSet[] results = new ResultSet[querySpecs.length];
      for (int index = 0; index < querySpecs.length; index++) {
         QuerySpec querySpec = querySpecs[index];

         ResultSet result = getResult(querySpec);

         results[index] = result;
      }

      Response response = new Response();
      response.resultSet = results;

      return response;
   }

   /***********************************************************************
    * Private helper methods
    ***********************************************************************/

   /**
    * <p>
    * Gets an instance of the requested resource.
    * </p>
    * 
    * @param query
    *           The query spec.
    * 
    * @return The result.
    */
   private ResultSet getResult(QuerySpec query) {
      ResultSet result = new ResultSet();

      if (!validateQuerySpec(query)) {
         Exception ex = new IllegalArgumentException(
               MixedServiceUtil.getLocalizedString(
                     "RoleCustomizationService.invalidQuerySpec")); //$NON-NLS-1$
         result.error = ex;
         return result;
      }

      ResultItem ri = new ResultItem();
      // The resource URI is derived from the user name, so each user gets their own
      // CustomizedUserGroup object.
      String userName = getUserName();
      ri.resourceObject = getCustomizedUsergroup(userName);
      ri.properties = getProperties(query.resourceSpec.propertySpecs, userName,
            ri.resourceObject);
      result.items = new ResultItem[] { ri };

      return result;
   }

   /**
    * <p>
    * Gets the requested properties from the user groups of the user.
    * </p>
    * 
    * @param propertySpecs
    *           The requested properties.
    * @param userName
    *           The user name of the logged in user.
    * @param provider
    *           The data provider of the properties.
    * 
    * @return The property values.
    */
   private PropertyValue[] getProperties(PropertySpec[] propertySpecs,
         String userName, Object provider) {
      if (propertySpecs == null) {
         return null;
      }

      UserGroup[] groups = getMatchingUserGroup(userName);
      // A user in no group gets null properties rather than an empty array.
      if (ArrayUtil.isNullOrEmpty(groups)) {
         return null;
      }

      ArrayList<PropertyValue> values = new ArrayList<PropertyValue>();

      for (PropertySpec propertySpec : propertySpecs) {
         if (propertySpec.propertyNames == null) {
            continue;

         }
         // Property names other than excludedUiExtensions and groupName are ignored without error.
         for (String propertyName : propertySpec.propertyNames) {
            if (EXCLUDED_UI_EXTENSIONS.equals(propertyName)) {
               PropertyValue pv = createPropertyValue(EXCLUDED_UI_EXTENSIONS,
                     getUiCustomizations(groups), provider);
               values.add(pv);
            } else if (GROUP_NAME.equals(propertyName)) {
               PropertyValue pv = createPropertyValue(GROUP_NAME,
                     getGroupNames(groups), provider);
               values.add(pv);
            }
         }
      }

      return values.toArray(new PropertyValue[0]);
   }

   // Helper method for creating property value.
   private PropertyValue createPropertyValue(String name, Object value,
         Object provider) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = name;
      pv.value = value;
      pv.resourceObject = provider;
      return pv;
   }

   /**
    * <p>
    * Gets the user name of the logged in user.
    * </p>
    * 
    * @return The user name.
    */
   private String getUserName() {
      UserSession session = _userSessionService.getUserSession();
      if (session == null) {
         _logger.warn("No user session found.");
         return null;
      }

      return session.userName;
   }

   /**
    * <p>
    * Gets the list of excluded UI extensions.
    * </p>
    * 
    * @param matchingGroups
    *           The user group of the logged in user. Cannot be null. Cannot be
    *           empty.
    * @return The excluded extensions ids.
    */
   private String[] getUiCustomizations(UserGroup[] matchingGroups) {
      if (matchingGroups == null) {
         return null;
      }

      // Groups are intersected, so an extension is hidden only if every matching group excludes
      // it. For example, {a, b} and {b, c} give {b}.
      Collection<String> customization = null;
      for (UserGroup group : matchingGroups) {
         customization = CollectionUtil.intersection(customization,
               group.getExcludedExtensionsIdCollection());
      }

      return customization.toArray(new String[customization.size()]);
   }

   /**
    * Gets the {@link UserGroup} which are mapped to the specified user name.
    * 
    * @param userName
    *           The user for which the information should be returned. Cannot be
    *           null nor empty.
    * @return The matching group objects.
    */
   private UserGroup[] getMatchingUserGroup(String userName) {
      assert (!StringUtils.isEmpty(userName));
      ArrayList<UserGroup> matchingGroups = new ArrayList<UserGroup>();
      for (UserGroup group : _userGroups) {
         // Matching is exact and case-sensitive against the trimmed names from the file. A user
         // listed in several groups collects all of them.
         if (group.getAssociatedUserCollection().contains(userName)) {
            matchingGroups.add(group);
         }
      }

      return matchingGroups.toArray(new UserGroup[matchingGroups.size()]);
   }

   // Helper method for getting the group names
   private String[] getGroupNames(UserGroup[] groups) {
      String[] groupNames = new String[groups.length];
      for (int index = 0; index < groups.length; index++) {
         groupNames[index] = groups[index].getName();
      }
      return groupNames;
   }

   /**
    * <p>
    * Loads the different user groups into memory.
    * </p>
    */
   private void loadUserGroups() {
      Document groupFileDoc = null;
      try {
         groupFileDoc = XMLUtil.loadXmlFile(_userGroupURL);

         // A missing file is expected and is logged at debug or info level. Only parse failures
         // are logged as errors.
         if (groupFileDoc == null) {
            _logger
                  .debug("No user group file found therefore no role-customizations will be loaded.");
            return;
         }
      } catch (FileNotFoundException fnfe) {
         _logger.info(
               "Role customization configuration not found: "
                     + fnfe.getMessage());
         return;
      } catch (Exception e) {
         _logger.error("Error while parsing role customization configuration.",
               e);
         return;
      }

      Element rootNode = groupFileDoc.getDocumentElement();
      Collection<Element> userGroupNodes = XMLUtil.getChildTags(rootNode,
            "userGroup");
      if (userGroupNodes == null || userGroupNodes.isEmpty()) {
         _logger.warn("Found a role-customization user groups file "
               + "but no content.");
         return;
      }

      for (Element userGroupNode : userGroupNodes) {
         // Each group is unmarshalled separately, so one bad entry skips only that group.
         try {
            UserGroup group = (UserGroup) XMLUtil.createObjectFromNode(
                  userGroupNode, UserGroup.class);

            processGroup(group);
         } catch (JAXBException e) {
            _logger.error("Error during user group unmarshalling.", e);
         }
      }
   }

   /**
    * Processes a group.
    * 
    * @param group
    *           The group which should be processed.
    */
   private void processGroup(UserGroup group) {
      assert (group != null);

      // A group without a name is dropped, since its name is reported back through the groupName
      // property.
      if (StringUtils.isEmpty(group.getName())) {
         _logger.error("Skipping UserGroup as there is no groupName.");
         return;
      }

      _userGroups.add(group);
   }

   /**
    * <p>
    * Validates the query filter.
    *
    * <p>
    * Ensures that the query spec provides enough information for the query to
    * be performed.
    *
    * @param querySpec
    *           The query spec to validate.
    * 
    * @return True if the filter is valid, false otherwise.
    */
   private boolean validateQuerySpec(QuerySpec querySpec) {
      if (querySpec == null) {
         return false;
      }

      ResourceSpec resourceSpec = querySpec.resourceSpec;
      // Only the target type is checked. The rest of the constraint does not change the result.
      if (resourceSpec == null || resourceSpec.constraint == null
            || !CUSTOMIZED_USER_GROUP.equals(resourceSpec.constraint.targetType)) {
         return false;
      }

      return true;

   }

   /**
    * <p>
    * Gets the URI of the customized user group object.
    * </p>
    * 
    * @param userName
    *           The user name. Cannot be null.
    * @return The URI.
    */
   private URI getCustomizedUsergroup(String userName) {
      return DefaultUriSchemeUtil.createUri(CUSTOMIZED_USER_GROUP, userName);
   }

   /**
    * Tries to construct the default user group file URL. If a problem occurs it
    * returns null.
    * 
    * @return The default user group file URL.
    */
   private static URL getDefaultUserGroupFileURL() {
      URL defaultGroupURL = null;
      try {
         defaultGroupURL = new File(DEFAULT_USER_GROUP_FILE).toURI().toURL();
      } catch (Exception e) {
         _logger.error("Error in creating default customization file url.", e);
      }

      return defaultGroupURL;
   }

}
