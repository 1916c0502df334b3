/*
 * Supplies the data-service properties for the add-SPAN-session wizard of a distributed switch. It
 * provides wizard defaults and capability flags, the connected ports shown in a port browser,
 * details for a chosen set of port keys, and the switch's uplink names. Wizard data comes from a
 * typed query binding. The two port properties build a DVPort query through the shared
 * getQuerySpec helper, run it on the query executor and hand each result item to a parser. The
 * uplink list uses the query service's select/from/where API instead, and the class keeps only the
 * three services set in its constructor.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.spec.DistributedVirtualPortFilterSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portbrowser.DvsSpanSessionPortBrowserData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portbrowser.DvsSpanSessionPortBrowserPortData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist.DvsSpanSessionPortListData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist.DvsSpanSessionPortListItemData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist.DvsSpanSessionPortListSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard.DvsAddSpanSessionWizardData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard.DvsSpanSessionDestinationUplinksData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;

public class DvsAddSpanSessionWizardPropertyProvider implements PropertyProviderBean {
   
   //DVUplinks property
   private static final String VSPAN_DVS_UPLINKS = "config/uplinkPortPolicy/uplinkPortName";
   
   /**
    * Used both as the constraint target type and as the property spec type, so the port queries
    * ask for DVPort resources and their properties.
    */
   private static final String DVPORT_ENTITY_TYPE = "DVPort";
   
   /**
    * Property names requested on DVPort items; the key property also carries the port filter spec
    * as its parameter in getQuerySpec.
    */
   private static final String DVPORT_KEY                 = "key";
   private static final String DVPORT_NAME                = "name";
   private static final String DVPORT_CONN_ENTITY         = "connectedEntityName";
   private static final String DVPORT_CONNECTEE           = "connectee";
   private static final String DVPORT_MAC                 = "macAddress";
   private static final String DVPORT_PGNAME              = "portgroupName";
   private static final String DVPORT_PORTSTATE           = "portState";
   private static final String DVPORT_VLAN                = "vlanInfo";
   private static final String DVPORT_PROXYHOST           = "proxyHostName";
   
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;   
   private final QueryExecutor _queryExecutor;
   
   public DvsAddSpanSessionWizardPropertyProvider(QueryBindingService queryBindingService,
         QueryService queryService, QueryExecutor queryExecutor) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;      
      _queryExecutor = queryExecutor;    
   }
   
   @ModelMetadata(propertyNamespace = "dvswitchportmirroring",
         property = "addSpanSessionWizardData", type = "VmwareDistributedVirtualSwitch")
   public DvsAddSpanSessionWizardData getAddSpanSessionWizardData(ManagedObjectReference dvsMor) {      
      
      // The binding may come back null, which the check below treats like a switch without VSPAN
      // support.
      DvsPortMirroringQueryBinding portMirroringQueryBinding = _queryBindingService
            .prepare(DvsPortMirroringQueryBinding.class).fetch(dvsMor);      
      
      // When the binding is null or VSPAN is unsupported, this object is returned with every field
      // at its default value.
      DvsAddSpanSessionWizardData wizardData = new DvsAddSpanSessionWizardData();
      
      // VSPAN should be supported for the DVS in order to proceed
      if (portMirroringQueryBinding != null && portMirroringQueryBinding.vspanSupported) {
         
         wizardData.dvsName = MixedUtil
               .unescapeVimEntityNameSpecialChars(portMirroringQueryBinding.dvsName);
         
         // Proposes the first default session name not already used by an existing session on this
         // switch.
         wizardData.sessionName = getUniqueSessionName(portMirroringQueryBinding.vspanSessions);
         
         // These capability values are nullable wrappers; only a non-null value overwrites the
         // wizard's own default.
         if (portMirroringQueryBinding.vspanCapabilities.erspanProtocolSupported != null) {
            wizardData.erspanSupported = portMirroringQueryBinding.vspanCapabilities.erspanProtocolSupported;
         }      
         if (portMirroringQueryBinding.vspanCapabilities.mirrorNetstackSupported != null) {
            wizardData.mirrorNetstackSupported = portMirroringQueryBinding.vspanCapabilities.mirrorNetstackSupported;
         }
         
         wizardData.remoteSourceSupported = portMirroringQueryBinding.vspanCapabilities.remoteSourceSupported;
         wizardData.remoteDestSupported = portMirroringQueryBinding.vspanCapabilities.remoteDestSupported;
         wizardData.dvPortMirrorSupported = portMirroringQueryBinding.vspanCapabilities.dvportSupported;
      }      
  
      return wizardData;      
   }
     
   @ModelMetadata(propertyNamespace = "dvswitchportmirroring",
         property = "portBrowserData", type = "VmwareDistributedVirtualSwitch")
   public DvsSpanSessionPortBrowserData getPortBrowserData(ManagedObjectReference dvsMor) throws Exception {
      
      // The spec asks for connected ports of this switch that are neither uplinks nor NSX ports.
      ResultSet resultSet = _queryExecutor.getData(getPortBrowserDataQuerySpec(dvsMor));
      
      List<DvsSpanSessionPortBrowserPortData> ports = new ArrayList<DvsSpanSessionPortBrowserPortData>();
      // A null result set or null item list leaves the list empty, so the caller gets a
      // zero-length array rather than null.
      if (resultSet != null && resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            DvsSpanSessionPortBrowserPortData portData = DvsAddSpanSessionWizardPortParser
                  .parsePortBrowserPortData(item);
            ports.add(portData);
         }
      }
      
      DvsSpanSessionPortBrowserData data = new DvsSpanSessionPortBrowserData();
      
      data.ports = ports.toArray(new DvsSpanSessionPortBrowserPortData[ports.size()]);
            
      return data;
   }
   
   @ModelMetadata(propertyNamespace = "dvswitchportmirroring",
         property = "portListData", type = "VmwareDistributedVirtualSwitch")
   public DvsSpanSessionPortListData getPortListData(ManagedObjectReference dvsMor, DvsSpanSessionPortListSpec spec) throws Exception {
      
      List<DvsSpanSessionPortListItemData> ports = new ArrayList<DvsSpanSessionPortListItemData>();
      
      // Without a spec no query runs and the result carries an empty items array.
      if (spec != null) {
         // Only ports whose keys are in spec.portIds and that are connected and non-NSX come back,
         // so a requested key of a disconnected port yields no item.
         ResultSet resultSet = _queryExecutor.getData(getPortListDataQuerySpec(dvsMor, spec.portIds));
         if (resultSet != null && resultSet.items != null) {
            for (ResultItem item : resultSet.items) {
               DvsSpanSessionPortListItemData portData = DvsAddSpanSessionWizardPortParser
                     .parsePortListPortData(item);
               ports.add(portData);
            }
         }
      }
      
      DvsSpanSessionPortListData data = new DvsSpanSessionPortListData();
      data.items = ports.toArray(new DvsSpanSessionPortListItemData[ports.size()]);
      
      return data;
   }
   
   @ModelMetadata(propertyNamespace = "dvswitchportmirroring",
         property = "dvsuplinks", type = "VmwareDistributedVirtualSwitch")
   public DvsSpanSessionDestinationUplinksData[] getDvsUplinksForAddSpanSession(
         ManagedObjectReference dvsMor) {
      // Selects the uplink-name array of the one resource whose model key equals dvsMor, querying
      // the resource type taken from the reference itself.
      com.vmware.cis.data.api.ResultSet resultSet = _queryService.select(VSPAN_DVS_UPLINKS)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, dvsMor))
            .fetch();
      List<ResourceItem> resultItems = resultSet.getItems();
      // No matching resource gives an empty array, never null.
      if (resultItems == null || resultItems.isEmpty()) {
         return new DvsSpanSessionDestinationUplinksData[0];
      }
      
      List<DvsSpanSessionDestinationUplinksData> uplinksData = new ArrayList<DvsSpanSessionDestinationUplinksData>();
      // Flattens every item's name array into one entry per name, in order; an item holding
      // ["up1", "up2"] adds two entries.
      for (ResourceItem resultItem : resultItems) {
         String[] uplinkNames = (String[]) resultItem.get(VSPAN_DVS_UPLINKS);
         for (String uplinkName : uplinkNames) {
            DvsSpanSessionDestinationUplinksData uplinkData = new DvsSpanSessionDestinationUplinksData();
            uplinkData.uplinkName = uplinkName;
            uplinksData.add(uplinkData);
         }
      }
      return uplinksData.toArray(
            new DvsSpanSessionDestinationUplinksData[uplinksData.size()]);
   }
   
   /**
    * Port browser query: connected ports only, with uplink and NSX ports excluded.
    */
   private QuerySpec getPortBrowserDataQuerySpec(ManagedObjectReference dvsMor) {
      PortCriteria criteria = new PortCriteria();
      criteria.connected = true;
      criteria.uplinkPort = false;
      // Always filter the NSX ports
      criteria.nsxPort = false;
      return getQuerySpec(criteria, dvsMor, getPortBrowserDataPropertyNames(), 
            "H5CustomPortBrowserQuery");
   }
   
   /**
    * Port list query: restricted to the given keys and to connected, non-NSX ports; uplink ports
    * are not excluded here.
    */
   private QuerySpec getPortListDataQuerySpec(ManagedObjectReference dvsMor, String[] portIds) {
      PortCriteria criteria = new PortCriteria();
      criteria.connected = true;
      criteria.portKey = portIds;
      // Always filter the NSX ports
      criteria.nsxPort = false;
      return getQuerySpec(criteria, dvsMor, getPortListDataPropertyNames(), 
            "H5CustomPortListQuery");
   }
   
   /**
    * Wraps the criteria and switch in a DistributedVirtualPortFilterSpec, passes it as the
    * parameter of the key property, and requests the given properties on DVPort resources under
    * the given query name.
    */
   private QuerySpec getQuerySpec(PortCriteria criteria, ManagedObjectReference dvsMor, 
         String[] properties, String queryName) {
      DistributedVirtualPortFilterSpec filterSpec = 
            new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = criteria;
      filterSpec.dvs = dvsMor;

      Constraint constraint = new Constraint();
      constraint.targetType = DVPORT_ENTITY_TYPE; 
      ParameterSpec parameterSpec = new ParameterSpec();
      parameterSpec.propertyName = DVPORT_KEY;
      parameterSpec.parameter = filterSpec;

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = properties;
      propertySpec.parameters = new ParameterSpec[] {
            parameterSpec };
      propertySpec.type = DVPORT_ENTITY_TYPE;
      
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      querySpec.resultSpec = new ResultSpec();
      querySpec.name = queryName;
      return querySpec;
   }
   
   /**
    * Nine properties for the browser rows; the port list below needs only four of them.
    */
   private String[] getPortBrowserDataPropertyNames() {
      return new String[] { 
            DVPORT_KEY,
            DVPORT_NAME,
            DVPORT_CONN_ENTITY,
            DVPORT_MAC,
            DVPORT_PGNAME,
            DVPORT_PORTSTATE,
            DVPORT_VLAN,
            DVPORT_CONNECTEE,
            DVPORT_PROXYHOST
       };  
   }
   
   private String[] getPortListDataPropertyNames() {
      return new String[] { 
            DVPORT_KEY,
            DVPORT_CONNECTEE,
            DVPORT_CONN_ENTITY,
            DVPORT_PROXYHOST
       };  
   }
   
   /**
    * Collects existing session names, then formats the default-name resource with index 0, 1, 2
    * and so on until the result is not in that list. If sessions already use the names formatted
    * with 0 and 1, the loop returns the one formatted with 2. Matching is exact via List.contains,
    * and a null session array returns the index-0 name at once.
    */
   private String getUniqueSessionName(VmwareDistributedVirtualSwitch.VspanSession[] vspanSessions) {
      List<String> sessionNames = new ArrayList<>();
      if (vspanSessions != null) {
         for (VmwareDistributedVirtualSwitch.VspanSession session : vspanSessions) {
            sessionNames.add(session.name);
         }
      }
      
      Integer i = 0;
      String uniqueName;
      do {
         // The current index is passed as the message argument of the localized template.
         uniqueName = NetworkStringUtil.getString("AddSpanSessionWizard.defaultSessionName", //$NON-NLS-1$
               i.toString());
         i++;
      } while(sessionNames.contains(uniqueName));
      return uniqueName;
   }
}
