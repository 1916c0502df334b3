/*
 * Builds the password expiration notification for the SSO principal manager. It resolves that
 * manager's object reference, queries the data service for its self password expiration property,
 * and wraps the transformed result in one notification. The constructor obtains the query service
 * once and keeps both services for every later call. A failed query is logged and yields an empty
 * list instead of an exception.
 */
package com.vmware.vsphere.client.sso.admin.notifications;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.commons.notifications.NotificationData;
import com.vmware.vise.vim.commons.notifications.NotificationsDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link NotificationsDataProvider} which retrieves information from vCenter
 * using the VMODL graph and transforms it into data which should be shown to the end user via the
 * notification mechanism
 */
public class SelfPasswordExpirationNotificationProvider implements NotificationsDataProvider {

   private static final String OBJECT_ID = "id";

   private static final String SSO_PRINCIPAL_MANAGER_GUID = "urn:vri:sso:PrincipalManager:pm-0";

   private static final String SELF_PASSWORD_EXPIRATION_PROPERTY =
         "vsphere:selfPasswordExpiration";

   private static final int FIRST_RESULT_ITEM_INDEX = 0;

   private static final Log _logger = LogFactory.getLog(NotificationsDataProvider.class);

   private final QueryService _queryService;
   private final ObjectReferenceService _objectReferenceService;

   public SelfPasswordExpirationNotificationProvider(QueryServiceFactory queryServiceFactory,
         ObjectReferenceService objectRefService) {
      this._queryService = queryServiceFactory.getQueryService();
      this._objectReferenceService = objectRefService;
   }

   @Override
   public List<NotificationData> getNotificationData() {
      List<NotificationData> resultList = new ArrayList<NotificationData>();
      Object ref =
            _objectReferenceService.getReference(SSO_PRINCIPAL_MANAGER_GUID, true);

      List<PropertyPredicate> filter = new ArrayList<PropertyPredicate>();
      // The IN predicate holds only the one resolved reference, so the query is limited to that
      // object. The resource model on the next line comes from the same reference, so the select
      // targets that object's type.
      filter.add(new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.IN, Arrays.asList(ref)));
      String[] resourceModels = { _objectReferenceService.getResourceObjectType(ref) };
      String[] props = new String[] { SELF_PASSWORD_EXPIRATION_PROPERTY };
      // The query, the transform and the list insertion all sit inside the try block. If any of
      // them throws, no notification is added and the caller receives an empty list.
      try {
         ResultSet resultSet = _queryService.select(props).from(resourceModels).where(
               LogicalOperator.AND, filter).opId("password-expiration-notification").fetch();
         // When the query matches nothing, the transform returns an empty map. A notification is
         // still added in that case, with an empty payload.
         Map<String, Object> result = transformResultSet(resultSet);

         NotificationData notification = new NotificationData();
         notification.type = "password-expiration-notification";
         notification.notification = result;

         resultList.add(notification);
      } catch (Exception e) {
         _logger
               .error("Error while retrieving self password expiration property for notification", e);
      }

      return resultList;
   }

   /**
    *
    * @param pageResultSet
    *           The {@link ResultSet} from which the resulting object will be fetched. Only its
    *           first item is used.
    * @return a map containing the object's uid and its self password expiration property, or an
    *         empty map if the resultSet has no items
    */
   private Map<String, Object> transformResultSet(ResultSet pageResultSet) {
      Map<String, Object> result = new HashMap<String, Object>();

      // An empty result set returns the empty map early, so the item lookup below never sees an
      // empty list.
      if (pageResultSet.getItems().isEmpty()) {
         return result;
      }
      ResourceItem resourceItem = pageResultSet.getItems().get(FIRST_RESULT_ITEM_INDEX);
      // Only the first item is read. Its key is converted to a uid and stored under "id", next to
      // the expiration value, which is stored under the property's own name.
      result
            .put(OBJECT_ID, _objectReferenceService.getUid(resourceItem.getKey(), true));
      result.put(SELF_PASSWORD_EXPIRATION_PROPERTY,
            resourceItem.get(SELF_PASSWORD_EXPIRATION_PROPERTY));

      return result;
   }
}
