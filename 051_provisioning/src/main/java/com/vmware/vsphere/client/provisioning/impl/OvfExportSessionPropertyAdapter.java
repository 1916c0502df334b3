/*
 * Serves the ovfExportPreview property for virtual machines and vApps by asking the OVF
 * ExportSession service which files an export would produce. The constructor registers the adapter
 * with the data service registry for both types. getProperties then handles each requested object
 * in turn through getExportPreviewResult, which builds the preview request and turns the returned
 * file list into a property value. A failure on one object is logged and collected so the other
 * objects still get results, and the collected errors are attached to the returned ResultSet.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.ovf.ExportSession;
import com.vmware.vcenter.ovf.ExportSessionTypes;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.provisioning.util.OvfExportSessionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for {@link ExportSession} service
 */
public class OvfExportSessionPropertyAdapter implements
        PropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(OvfExportSessionPropertyAdapter.class);
   /**
    * Property name under which the list of preview file names is both registered and returned.
    */
   private static final String PROPERTY_EXPORT_PREVIEW = "ovfExportPreview";

   private final ExportSession _exportSession;

   /**
    * Constructor
    * @param ovfExportService - The provided {@link ExportSession} service
    * @param registry - {@link DataServiceExtensionRegistry}
    */
   public OvfExportSessionPropertyAdapter(ExportSession ovfExportService, DataServiceExtensionRegistry registry) {
      Validate.notNull(ovfExportService, "ExportSession null");
      Validate.notNull(registry, "DataServiceExtensionRegistry null");

      _exportSession = ovfExportService;

      // The properties this property provider can give.
      final TypeInfo[] providedProperties = new TypeInfo[] {
              createTypeInfo(VirtualMachine.class, PROPERTY_EXPORT_PREVIEW),
              createTypeInfo(VirtualApp.class, PROPERTY_EXPORT_PREVIEW)
      };
      // Registration happens inside the constructor, so the adapter is offered to queries as soon
      // as it is built, and both arguments must already be non-null.
      registry.registerDataAdapter(this, providedProperties);
   }

   /**
    * Builds a TypeInfo keyed by the class's simple name, such as VirtualMachine, that lists the
    * single given property.
    */
   private TypeInfo createTypeInfo(Class<?> type, String propertyName) {
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = type.getSimpleName();
      typeInfo.properties = new String[] { propertyName };
      return typeInfo;
   }

   /** {@inheritDoc} */
   public ResultSet
   getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest, "null request");
      List<ResultItem> results = new ArrayList<ResultItem>();
      // An empty flag list is passed to every preview, so no export flags are requested.
      List<String> exportFlags = Collections.<String>emptyList();
      List<Exception> errors = new ArrayList<Exception>();

      for (Object obj : propertyRequest.objects) {
         // Objects that are not ManagedObjectReferences are only logged and produce neither a
         // result item nor an error.
         if (obj instanceof ManagedObjectReference) {
            ManagedObjectReference moref = (ManagedObjectReference) obj;
            try {
               ResultItem result = getExportPreviewResult(moref, exportFlags);
               results.add(result);
            } catch (Exception ex) {
               _logger.error("Exception getting export preview for " + moref.toString(), ex);
               errors.add(ex);
            }
         } else {
            _logger.error("Invalid target class " + obj.getClass().getCanonicalName());
         }
      }

      final ResultSet resultSet = new ResultSet();
      // A single error is reported as itself, and two or more are wrapped in a CompositeException.
      // With none, error is left unset. Items for the objects that succeeded are returned in every
      // case.
      if (errors.size() == 1) {
         resultSet.error = errors.get(0);
      } else if (errors.size() > 1) {
         resultSet.error = new CompositeException(errors);
      }
      resultSet.items = results.toArray(new ResultItem[results.size()]);
      return resultSet;
   }

   private ResultItem getExportPreviewResult(ManagedObjectReference obj, List<String> exportFlags) {
      ResultItem result = new ResultItem();
      result.resourceObject = obj;

      // An unsupported reference type still yields an item carrying the reference, but with no
      // properties, and it is not counted as an error.
      if (!ManagedObjectUtil.isOfType(obj, VirtualMachine.class) && !ManagedObjectUtil.isOfType(obj, VirtualApp.class)) {
         _logger.error("Invaild target moref type " + obj.getType());
         return result;
      }

      ExportSessionTypes.SourceInfo sourceInfo = OvfExportSessionUtil.getSourceInfo(obj);

      ExportSessionTypes.PreviewSpec previewSpec = new ExportSessionTypes.PreviewSpec();
      previewSpec.setExportFlags(exportFlags);

      // The invocation config is built from the reference's server guid, so the preview call goes
      // to the server that owns the object.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(obj.getServerGuid());
      ExportSessionTypes.Preview exportPreview = _exportSession.preview(sourceInfo, previewSpec, invConfig);

      List<String> fileNames = new ArrayList<String>();
      // Only the names of the preview files are kept, and any other file details in the preview
      // are dropped.
      for (ExportSessionTypes.PreviewFile file : exportPreview.getFiles()) {
         fileNames.add(file.getName());
      }

      PropertyValue property = ResultUtil.newProperty(PROPERTY_EXPORT_PREVIEW, fileNames);
      result.properties = new PropertyValue[] { property };
      return result;
   }

}
