package com.vmware.vsphere.client.provisioning.util;

import com.vmware.vcenter.ovf.Property;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.provisioning.ovf.OvfQueryResult;
import com.vmware.vsphere.client.provisioning.workflow.Workflow;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the provisioning wizards: their texts, the steps of a wizard's workflow and the OVF
 * properties the user does not configure.
 */
public final class ProvisioningServiceUtil {
   private static final String PROVISIONING_SERVICE_STRINGS = "provisioningservice";
   private static final String WORKFLOW_PATH_PROPERTY = "workflowPath";
   private static final String WORKFLOW_ID = "workflow";

   private ProvisioningServiceUtil() {
   }

   /**
    * @return the text of the key in the "provisioningservice" bundle with the values filled in,
    *       the key itself when it has none
    */
   public static String getLocalizedString(String key, String... values) {
      return ResourceUtil.getString(PROVISIONING_SERVICE_STRINGS, key, values,
            ProvisioningServiceUtil.class.getClassLoader());
   }

   /**
    * The ids of the wizard steps of the context's workflow: the {@code workflowPath} property of
    * the workflow with the context as its parameter.
    */
   @SuppressWarnings("unchecked")
   public static List<String> getWorkflowPath(List<Object> commonContext, DataService dataService)
         throws Exception {
      URI workflow = DefaultUriSchemeUtil.createUri(Workflow.class.getName(), WORKFLOW_ID);
      QuerySpec query = QueryUtil.buildQuerySpec(workflow, new String[] { WORKFLOW_PATH_PROPERTY });
      ParameterSpec parameter = new ParameterSpec();
      parameter.propertyName = WORKFLOW_PATH_PROPERTY;
      parameter.parameter = commonContext;
      query.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] { parameter };
      ResultSet resultSet = QueryUtil.getData(dataService, query);
      if (resultSet.error != null) {
         throw resultSet.error;
      }
      if (resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            if (item == null || item.properties == null) {
               continue;
            }
            for (PropertyValue value : item.properties) {
               if (WORKFLOW_PATH_PROPERTY.equals(value.propertyName) && value.value != null) {
                  return (List<String>) value.value;
               }
            }
         }
      }
      return new ArrayList<String>();
   }

   /**
    * Keeps in the context the OVF properties of the query, also those the wizard has no step for:
    * the context gets the query's {@link PropertyParams} when it has none, else the properties of
    * the query's that its own lack.
    */
   public static void addNonConfigurableProperties(OvfQueryResult queryResult,
         List<Object> commonContext) {
      if (queryResult == null || commonContext == null) {
         return;
      }
      PropertyParams queried = CollectionUtil.getObjectByType(queryResult.newContext,
            PropertyParams.class);
      if (queried == null || queried.getProperties() == null) {
         return;
      }
      PropertyParams own = CollectionUtil.getObjectByType(commonContext, PropertyParams.class);
      if (own == null) {
         commonContext.add(queried);
      } else if (own != queried) {
         List<Property> properties = own.getProperties() != null
               ? new ArrayList<Property>(own.getProperties()) : new ArrayList<Property>();
         for (Property property : queried.getProperties()) {
            if (!properties.contains(property)) {
               properties.add(property);
            }
         }
         own.setProperties(properties);
      }
   }
}
