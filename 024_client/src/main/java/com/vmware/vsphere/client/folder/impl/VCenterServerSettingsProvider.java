/*
 * Serves vCenter server settings data to the data service, registered on Folder objects whose
 * reference identifies the vCenter. Most getters build a fresh VcServerSettingsManager from the
 * reference and the authorization service. They then delegate to it or to the data or metadata
 * builder it creates, so nothing is kept between calls. The section getters answer the model paths
 * vcServerSettings.{section} and vcServerSettings.{section}.@info, taking the section name from
 * the path. getUnverifiedHosts instead runs a data service query for this vCenter's hosts whose
 * thumbprint property matches the NULL comparison value.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.ResourcePlanningManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vsphere.client.folder.ServerSettingData;
import com.vmware.vsphere.client.folder.VcServerSettingsDataBuilder;
import com.vmware.vsphere.client.folder.VcServerSettingsManager;
import com.vmware.vsphere.client.folder.VcServerSettingsMetadataBuilder;

public class VCenterServerSettingsProvider implements PropertyProviderBean {
   /**
    * Relation followed from the vCenter reference to its hosts in getUnverifiedHosts.
    */
   private static final String HOST_PROPERTY_NAME = "host";

   /**
    * Host property path that the unverified-host query compares.
    */
   private static final String SSL_THUMBPRINT_PROPERTY_NAME =
         "summary.config.sslThumbprint";

   /**
    * Used only by getUnverifiedHosts to run its query.
    */
   private DataService _dataService;
   /**
    * Passed to each VcServerSettingsManager built per call.
    */
   private AuthorizationService _authService;

   public VCenterServerSettingsProvider(DataService dataService,
         AuthorizationService authService) {
      _dataService = dataService;
      _authService = authService;
   }

   /**
    * Looks up one option value by its setting name through the manager.
    */
   @type("Folder")
   public OptionValue getServerSettingValue(ManagedObjectReference vcRef, String name)
         throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      OptionValue result = mgr.findVcSetting(name);
      return result;
   }

   /**
    * Returns the manager's data record for one named setting.
    */
   @type("Folder")
   public ServerSettingData getVcServerSettingData(ManagedObjectReference vcRef, String name)
         throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      ServerSettingData result = mgr.getVcSettingData(name);
      return result;
   }

   /**
    * Builds the complete settings object with a data builder created by the manager.
    */
   @type("Folder")
   public DynamicObject getVcServerSettings(ManagedObjectReference vcRef) throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      VcServerSettingsDataBuilder builder = mgr.createDataBuilder();
      DynamicObject vcSettings = builder.buildVcSettingsData();
      return vcSettings;
   }

   /**
    * Type metadata for the whole vcServerSettings property, built anew on each request.
    */
   @ModelMetadata(type = "Folder", property = "vcServerSettings.@info")
   public TypeNodeDescriptor getVcServerSettingsMetadata(ManagedObjectReference vcRef)
         throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      VcServerSettingsMetadataBuilder metadataBuilder = mgr.createMetadataBuilder();
      TypeNodeDescriptor typeDesc = metadataBuilder.buildMetadata();
      return typeDesc;
   }

   /**
    * The section segment of the requested path selects which settings the builder returns, e.g. a
    * request for vcServerSettings.X passes X as section.
    */
   @ModelMetadata(type = "Folder", property = "vcServerSettings.{section}")
   public DynamicObject getSectionSettings(ManagedObjectReference vcRef,
         @PathParam("section") String section) throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      VcServerSettingsDataBuilder builder = mgr.createDataBuilder();
      DynamicObject sectionSettings = builder.buildVcSectionSettings(section);
      return sectionSettings;
   }

   /**
    * Uses the same path scheme as getSectionSettings, but returns the section's type metadata
    * instead of its values.
    */
   @ModelMetadata(type = "Folder", property = "vcServerSettings.{section}.@info")
   public TypeNodeDescriptor getVcSettingsSectionMetadata(ManagedObjectReference vcRef,
         @PathParam("section") String section) throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      VcServerSettingsMetadataBuilder metadataBuilder = mgr.createMetadataBuilder();
      TypeNodeDescriptor typeDescs = metadataBuilder.buildSectionMetadata(section);
      return typeDescs;
   }

   @type("Folder")
   public HistoricalInterval[] getHistoricalIntervals(ManagedObjectReference vcRef)
         throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      HistoricalInterval[] historicalInterval = mgr.getHistoricalIntervals();
      return historicalInterval;
   }

   /**
    * Passes the sizing parameters unchanged to the manager and returns its estimate.
    */
   @type("Folder")
   public Long getEstimatedDastabaseSize(
         ManagedObjectReference vcRef,
         ResourcePlanningManager.DatabaseSizeParam dbSizeParam
         ) throws Exception {
      VcServerSettingsManager mgr = new VcServerSettingsManager(vcRef, _authService);
      Long estimatedDbSize = mgr.getEstimatedDastabaseSize(dbSizeParam);
      return estimatedDbSize;
   }

   /**
    * Finds this vCenter's hosts that still need SSL verification. It ANDs a relation constraint,
    * for hosts reached from vcRef through the host relation, with a property constraint on their
    * thumbprint.
    */
   @type("Folder")
   public ManagedObjectReference[] getUnverifiedHosts(ManagedObjectReference vcRef)
         throws Exception {

      // Relational constraint to expand instance hosts
      RelationalConstraint vcHostsConstraint = QueryUtil
            .createRelationalConstraint(HOST_PROPERTY_NAME,
                  QueryUtil.createObjectIdentityConstraint(vcRef), true,
                  "HostSystem");

      // Property constraint on ssl thumbprint of the hosts
      PropertyConstraint sslThumbprintConstraint = new PropertyConstraint();
      sslThumbprintConstraint.targetType = "HostSystem";
      sslThumbprintConstraint.propertyName = SSL_THUMBPRINT_PROPERTY_NAME;
      sslThumbprintConstraint.comparator = Comparator.EQUALS;
      // The comparison value is the string "NULL" as written; a host matches only when its
      // thumbprint property equals it under EQUALS.
      sslThumbprintConstraint.comparableValue = "NULL";

      // Composite constraint for host relation and ssl thumbprint's null value
      CompositeConstraint cc = new CompositeConstraint();
      cc.nestedConstraints =
            new Constraint[] { vcHostsConstraint, sslThumbprintConstraint };
      // AND means a host must both belong to this vCenter and pass the thumbprint test.
      cc.conjoiner = Conjoiner.AND;

      // Create and execute query
      QuerySpec query = new QuerySpec();
      // The resource spec starts empty, so the composite constraint alone decides which objects
      // are returned.
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.constraint = cc;
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      // Format and return data
      if (resultSet != null && resultSet.items != null) {
         // The array is sized to the result items, and each item's resource object is cast to a
         // reference, e.g. three matching hosts give a three-element array in result order.
         ManagedObjectReference[] unverifiedHosts = new ManagedObjectReference[resultSet.items.length];

         int hostIndex = 0;
         for (ResultItem item : resultSet.items) {
            unverifiedHosts[hostIndex] = (ManagedObjectReference) item.resourceObject;
            hostIndex++;
         }

         return unverifiedHosts;
      }

      // A null result set or a null item list gives an empty array rather than null.
      return new ManagedObjectReference[0];
   }
}
