package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanFeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSession;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSessionType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringDestinationPorts;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSessionData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSourcePorts;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSpec;
import com.vmware.vsphere.client.h5.network.util.DvsPortMirrorUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Distributed Switch Port Mirroring property provider
 */
public class DvsPortMirroringPropertyProvider implements PropertyProviderBean {

   /**
    * Property path of the switch's port mirroring capabilities. The same string is used to select
    * the value and to read it back from the result item, so both must stay identical.
    */
   private static final String VSPAN_CAPABILITIES_PROP =
         "capability/featuresSupported/vspanCapability";

   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;

   /**
    * Per-session parsing of packet length, type-specific properties and source and destination
    * ports is done by this parser, which is built from the query executor passed to the
    * constructor.
    */
   private DvsPortMirroringPropertyProviderParser _propertyProviderParser;

   /**
    * Constructor
    * @param queryBindingService
    * @param queryExecutor
    * @param queryService
    */
   public DvsPortMirroringPropertyProvider(
         QueryBindingService queryBindingService, QueryExecutor queryExecutor,
         QueryService queryService) {
      this._queryBindingService = queryBindingService;
      this._propertyProviderParser =
            new DvsPortMirroringPropertyProviderParser(queryExecutor);
      this._queryService = queryService;
   }

   /**
    * Return the port mirroring sessions details of the supplied
    * distributed switch. The details contain session names, session type and
    * session status.
    * <pre>
    * Usage:
    * VmwareDistributedVirtualSwitch.name
    * VmwareDistributedVirtualSwitch.portMirroringDetails
    * </pre>
    * @param dvsMor - Reference to the Distributed Switch Object.
    * @return - {@link DvsPortMirroringData} object containing the details
    * for the supplied Distributed Switch reference, null if there are no
    * details associated with the supplied reference.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch", propertyNamespace = "dvswitchportmirroring",
         property = "portMirroringDetails")
   public DvsPortMirroringData getDistributedSwitchPortMirroringDetails(
         ManagedObjectReference dvsMor) {

      // Summary of all sessions on the switch. A null result means no query data or no port
      // mirroring support. An object without session data means support exists but the switch has
      // no sessions.
      DvsPortMirroringData dvsPortMirroringData = new DvsPortMirroringData();
      DvsPortMirroringQueryBinding dvsPortMirroringQueryData =
            _queryBindingService.prepare(DvsPortMirroringQueryBinding.class)
                  .fetch(dvsMor);

      if (dvsPortMirroringQueryData == null) {
          return null;
      }

      if (dvsPortMirroringQueryData.vspanCapabilities == null
            || !dvsPortMirroringQueryData.vspanSupported) {
         return null;
      }

      // With a null or empty session array, portMirroringSessionsData is left unset rather than
      // given an empty array.
      if (dvsPortMirroringQueryData.vspanSessions != null
            && dvsPortMirroringQueryData.vspanSessions.length != 0) {
         List<DvsPortMirroringSessionData> sessionsData =
               new ArrayList<DvsPortMirroringSessionData>();
         for (VspanSession session : dvsPortMirroringQueryData.vspanSessions) {
            DvsPortMirroringSessionData sessionData =
                  new DvsPortMirroringSessionData();
            sessionData.key = session.key;
            // A null or empty name becomes null. Other names have the special characters of the
            // entity name unescaped for display.
            sessionData.name =
                  StringUtils.isNotEmpty(session.name) ? MixedUtil
                        .unescapeVimEntityNameSpecialChars(session.name) : null;
            // The status is a localized label, not a boolean, so callers cannot test it directly.
            sessionData.enabled =
                  session.enabled ? NetworkStringUtil.getString("enabled")
                        : NetworkStringUtil
                              .getString("disabled");
            sessionData.sessionType =
                  DvsPortMirrorUtil
                        .formatDvsPortMirrorSessionType(session.sessionType);

            // Flag the session type
            if (VspanSessionType.dvPortMirror.toString().equals(
                  session.sessionType)) {
               sessionData.isDvPortMirrorSession = true;
            } else if (VspanSessionType.remoteMirrorDest.toString().equals(
                  session.sessionType)) {
               sessionData.isRemoteDestinationSession = true;
            } else if (VspanSessionType.remoteMirrorSource.toString().equals(
                  session.sessionType)) {
               sessionData.isRemoteSourceSession = true;
            } else if (VspanSessionType.encapsulatedRemoteMirrorSource.toString().equals(
                  session.sessionType)) {
               sessionData.isEncapsulatedSession = true;
            } else if (VspanSessionType.mixedDestMirror.toString().equals(
                  session.sessionType)) {
               sessionData.isLegacySession = true;
            }
            sessionsData.add(sessionData);
         }
         dvsPortMirroringData.portMirroringSessionsData =
               sessionsData.toArray(new DvsPortMirroringSessionData[sessionsData
                     .size()]);
      }
      return dvsPortMirroringData;
   }

   /**
    * Retrieves the port mirroring session details for the supplied port
    * mirroring session.
    *
    * @param dvsMor
    *           - MoRef of the Distributed Switch.
    * @param spec
    *           - {@link DvsPortMirroringSpec} object containing the key of
    *           the selected port mirroring session
    * @return - {@link DvsPortMirroringSessionData} object containing the
    *         details for the selected port mirroring session, null if the
    *         {@link DvsPortMirroringSpec} object is null or there is no session
    *         with the supplied key present in the Distributed Switch
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvswitchportmirroring",
         property = "portMirroringSessionDetails")
   public DvsPortMirroringSessionData getDistributedSwitchPortMirroringSessionDetails(
         ManagedObjectReference dvsMor, DvsPortMirroringSpec spec) {

      DvsPortMirroringQueryBinding dvsPortMirroringQueryData =
            _queryBindingService.prepare(DvsPortMirroringQueryBinding.class)
                  .fetch(dvsMor);

      if(dvsPortMirroringQueryData == null) {
          return null;
      }

      // The switch is queried before the spec is checked, so a null spec or key still costs one
      // fetch and then returns null.
      if (spec == null || spec.sessionKey == null) {
         return null;
      }

      if (dvsPortMirroringQueryData.vspanCapabilities == null
            || !dvsPortMirroringQueryData.vspanSupported) {
         return null;
      }

      DvsPortMirroringSessionData sessionData = null;
      if (dvsPortMirroringQueryData.vspanSessions != null) {
         // The loop does not stop at a match. If several sessions share the key, the last one
         // decides the result.
         for (VspanSession session : dvsPortMirroringQueryData.vspanSessions) {
            if (spec.sessionKey.equals(session.key)) {
               sessionData = new DvsPortMirroringSessionData();
               sessionData.name =
                     StringUtils.isNotEmpty(session.name) ? MixedUtil
                           .unescapeVimEntityNameSpecialChars(session.name)
                           : null;
               sessionData.enabled =
                     session.enabled ? NetworkStringUtil.getString("enabled")
                           : NetworkStringUtil
                                 .getString("disabled");
               sessionData.sessionType =
                     DvsPortMirrorUtil
                           .formatDvsPortMirrorSessionType(session.sessionType);
               // Without a mirrored packet length, the field shows the localized "na" label
               // instead of a parsed value.
               if (session.mirroredPacketLength != null) {
                  _propertyProviderParser.parseMirroredPacketLength(session,
                        sessionData);
               } else {
                  sessionData.mirroredPacketLength = NetworkStringUtil
                        .getString("na");
               }
               sessionData.sessionId = -1;
               // These flags use name(), while the summary method uses toString(). Each flag is
               // computed independently, so at most one is true for a given type string.
               sessionData.isRemoteDestinationSession =
                     VspanSessionType.remoteMirrorDest.name().equals(
                           session.sessionType);
               sessionData.isRemoteSourceSession =
                        VspanSessionType.remoteMirrorSource.name().equals(
                              session.sessionType);
               sessionData.isDvPortMirrorSession =
                        VspanSessionType.dvPortMirror.name().equals(
                              session.sessionType);
               sessionData.isEncapsulatedSession =
                     VspanSessionType.encapsulatedRemoteMirrorSource.name().equals(
                           session.sessionType);
               sessionData.isLegacySession =
                     VspanSessionType.mixedDestMirror.name().equals(
                           session.sessionType);
               // Runs after the type flags above are filled in on sessionData.
               _propertyProviderParser.parseSessionPropertiesBasedOnSessionType(
                     session, sessionData);
               // An empty description is stored as null, matching how empty names are handled.
               sessionData.description =
                     StringUtils.isNotEmpty(session.description) ? session.description
                           : null;
            }
         }
      }
      return sessionData;
   }

   /**
    * Return the source ports details for a selected port mirroring session.
    *
    * @param dvsMor
    *           - {@link ManagedObjectReference} to the DvSwitch.
    * @param spec
    *           - {@link DvsPortMirroringSpec} object containing the key of
    *           the selected port mirroring session
    * @return - {@link DvsPortMirroringSourcePorts} object containing the
    *         details for the port mirroring source ports, null if the
    *         {@link DvsPortMirroringSpec} object is null or there is no session
    *         with set with key equal to the one present in the
    *         {@link DvsPortMirroringSpec} object
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvswitchportmirroring",
         property = "portMirroringSourcePortsDetails")
   public DvsPortMirroringSourcePorts getDvSwitchPortMirroringSourcePortsDetails(
         ManagedObjectReference dvsMor, DvsPortMirroringSpec spec) {

      DvsPortMirroringSourcePorts sourcePortsSessionData = null;
      // The helper returns null both when no data is found and when port mirroring is unsupported.
      // In either case the method returns null, the same as for an unknown key.
      DvsPortMirroringQueryBinding dvsPortMirroringQueryData =
            getDvsPortMirroringQueryBinding(dvsMor);
      if (dvsPortMirroringQueryData == null) {
         return null;
      }

      if (spec == null || spec.sessionKey == null) {
         return null;
      }

      if (dvsPortMirroringQueryData.vspanSessions != null) {
         // No break on a match. With duplicate keys, a new object is built and parsed for each
         // match, and only the last one is returned.
         for (VspanSession session : dvsPortMirroringQueryData.vspanSessions) {
            if (spec.sessionKey.equals(session.key)) {
               sourcePortsSessionData = new DvsPortMirroringSourcePorts();
               _propertyProviderParser.parseSourcePortData(
                     dvsMor, session, sourcePortsSessionData);
            }
         }
      }

      return sourcePortsSessionData;
   }

   /**
    * Return the destination ports details for a selected port mirroring
    * session.
    *
    * @param dvsMor
    *           - {@link ManagedObjectReference} to the DvSwitch.
    * @param spec
    *           - {@link DvsPortMirroringSpec} object containing the key of
    *           the selected port mirroring session
    * @return - {@link DvsPortMirroringDestinationPorts} object containing the
    *         details for the port mirroring destination ports, null if the
    *         {@link DvsPortMirroringSpec} object is null or there is no session
    *         with set with key equal to the one present in the
    *         {@link DvsPortMirroringSpec} object
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvswitchportmirroring",
         property = "portMirroringDestinationPortsDetails")
   public DvsPortMirroringDestinationPorts getDvSwitchPortMirroringDestinationPortsDetails(
         ManagedObjectReference dvsMor, DvsPortMirroringSpec spec) {

      DvsPortMirroringDestinationPorts destinationPortsSessionData = null;
      DvsPortMirroringQueryBinding dvsPortMirroringQueryData =
            getDvsPortMirroringQueryBinding(dvsMor);
      if (dvsPortMirroringQueryData == null) {
         return null;
      }

      if (spec == null || spec.sessionKey == null) {
         return null;
      }

      if (dvsPortMirroringQueryData.vspanSessions != null) {
         // No break on a match. With duplicate keys, a new object is built and parsed for each
         // match, and only the last one is returned.
         for (VspanSession session : dvsPortMirroringQueryData.vspanSessions) {
            if (spec.sessionKey.equals(session.key)) {
               destinationPortsSessionData =
                     new DvsPortMirroringDestinationPorts();
               _propertyProviderParser.parseDestinationPortData(
                     dvsMor, session, destinationPortsSessionData);
            }
         }
      }
      return destinationPortsSessionData;
   }

   /**
    * Return true if any span session with distributed switch is supported,
    * otherwise false.
    *
    *<pre>
    * Usage:
    * VmwareDistributedVirtualSwitch.name
    * VmwareDistributedVirtualSwitch.isAnySpanSessionSupported
    * </pre>
    *
    * @param dvsMor - Reference to the Distributed Switch Object.
    *
    * @return - Boolean value whether any span session type with distributed
    * switch is supported, otherwise false.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvswitchportmirroring",
         property = "isAnySpanSessionSupported")
   public Boolean getIsAnySpanSessionSupported(ManagedObjectReference dvsMor) {

      // The filter on @modelKey equal to dvsMor limits the query to this switch, so at most one
      // item is expected.
      ResultSet resultSet =
            _queryService
                  .select(VSPAN_CAPABILITIES_PROP)
                  .from(dvsMor.getType())
                  .where(
                        new PropertyPredicate("@modelKey",
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              dvsMor)).fetch();

      List<ResourceItem> resultItems = resultSet.getItems();

      // Only the first item is read. An empty result, meaning the switch is not found, yields
      // false rather than null.
      if (!resultItems.isEmpty()) {
         VspanFeatureCapability capabilities =
               (VspanFeatureCapability) resultItems.get(0).get(VSPAN_CAPABILITIES_PROP);
         // True when any of these four session types is supported. Legacy mixed destination
         // sessions do not count toward the result.
         return capabilities != null && (capabilities.dvportSupported
               || capabilities.encapRemoteSourceSupported
               || capabilities.remoteDestSupported
               || capabilities.remoteSourceSupported);
      } else {
         return false;
      }
   }

   /**
    * Fetches the query binding for the switch. It returns null when nothing is found, when the
    * capabilities are absent, or when vspanSupported is false, so callers only ever see data from
    * a switch that supports port mirroring.
    */
   private DvsPortMirroringQueryBinding getDvsPortMirroringQueryBinding(
         ManagedObjectReference dvsMor) {
      DvsPortMirroringQueryBinding dvsPortMirroringQueryData =
            _queryBindingService.prepare(DvsPortMirroringQueryBinding.class)
                  .fetch(dvsMor);

      if(dvsPortMirroringQueryData == null) {
          return null;
      }

      if (dvsPortMirroringQueryData.vspanCapabilities == null
            || !dvsPortMirroringQueryData.vspanSupported) {
         return null;
      }

      return dvsPortMirroringQueryData;
   }
}
