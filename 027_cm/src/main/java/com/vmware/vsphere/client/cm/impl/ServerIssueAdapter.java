/*
 * Answers Issue queries of the form "info.entity EQUALS <cm:Server reference>" that request only
 * the "info" property, producing at most one issue per server. getData screens each query with
 * querySpecRelevant and fills the matching slot through getResultSet, which asks
 * getIssueForServer. The unreachable-server cache is consulted first, and only a server not marked
 * there gets its applmgmt status fetched. Names and status come from getServerProperties, which
 * retrieves the server by identity and reads values through the retriever's extractor.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.CmUtil;
import com.vmware.vsphere.client.cm.util.DataRetriever;
import com.vmware.vsphere.client.cm.util.DataRetrieverResult;
import com.vmware.vsphere.client.cm.util.InternalServerInfo;
import com.vmware.vsphere.client.cm.util.PropertyCache;
import com.vmware.vsphere.client.cm.util.ServerPropertyValueExtractor;

import java.net.URI;

/**
 * Data provider adapter for Issue objects related to servers.
 */
@type("Issue")
public class ServerIssueAdapter implements DataProviderAdapter {
   /**
    * These three constants define the only query shape querySpecRelevant accepts, so changing them
    * changes which queries this adapter answers.
    */
   private static final String ISSUE_INFO_PROPERTY = "info";
   private static final String ISSUE_ENTITY_PROPERTY = "info.entity";
   private static final String ISSUE_TYPE = "Issue";

   private final DataRetriever _dataRetriever;
   /**
    * Keyed by server ID; a non-null value under the "__singleton" property marks that server as
    * unreachable.
    */
   private final PropertyCache<String> _unreachableServerCache;

   public ServerIssueAdapter(DataRetriever dataRetriever, PropertyCache<String> unreachableServerCache) {
      _dataRetriever = dataRetriever;
      _unreachableServerCache = unreachableServerCache;
   }

   @Override
   public Response getData(RequestSpec request) throws Exception {
      Response result = new Response();

      QuerySpec[] queries = request.querySpec;
      // Result sets are parallel to the queries; a slot stays null for queries this adapter does
      // not answer and for servers with no issue.
      result.resultSet = new ResultSet[queries.length];

      for (int i = 0; i < queries.length; i++) {
         if (querySpecRelevant(queries[i], _dataRetriever.getObjectReferenceService())) {
            result.resultSet[i] = getResultSet(queries[i]);
         } else {
            result.resultSet[i] = null;
         }
      }

      return result;
   }

   private ResultSet getResultSet(QuerySpec qs) {
      Constraint c = qs.resourceSpec.constraint;
      // Holds because getData only calls this for queries that passed querySpecRelevant.
      assert (c instanceof PropertyConstraint);

      PropertyConstraint pc = (PropertyConstraint) c;
      URI server = (URI) pc.comparableValue;
      IssueInfo issue = getIssueForServer(server);
      if (issue == null) {
         return null;
      }

      // A single item is returned whose resource object is the server reference, with one "info"
      // property holding the IssueInfo.
      ResultSet result = new ResultSet();
      result.queryName = qs.name;
      result.items = new ResultItem[1];
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = server;
      resultItem.properties = new PropertyValue[1];
      resultItem.properties[0] = new PropertyValue();
      resultItem.properties[0].resourceObject = server;
      resultItem.properties[0].propertyName = ISSUE_INFO_PROPERTY;
      resultItem.properties[0].value = issue;
      result.items[0] = resultItem;

      return result;
   }

   private IssueInfo getIssueForServer(URI serverRef) {
      IssueInfo result = getServerUnreachableIssue(serverRef);
      if (result != null) {
         return result;
      }
      // We add server's unavailable as all other issues make little sense when
      // the server is down
      result = getApplmgmtDownIssue(serverRef);
      return result;
   }

   private IssueInfo getServerUnreachableIssue(URI serverRef) {
      assert (CmReferenceUtil.isReferenceOfType(serverRef, "cm:Server",
            _dataRetriever.getObjectReferenceService()));

      IssueInfo result = null;
      String serverId = CmReferenceUtil.getServerId(serverRef);
      // Any non-null cached value counts as unreachable; the value itself is not read.
      if (_unreachableServerCache.getProperty(serverId, "__singleton") != null) {
         // Values are indexed [property][server], so [0][0] is the name of the single retrieved
         // server.
         Object[][] serverProps = getServerProperties(new String[] { "name" }, serverRef);
         String serverName = (String) serverProps[0][0];
         result = new IssueInfo();
         result.entity = serverRef;
         result.entityName = serverName;
         result.description = CmUtil.getLocalizedString("issue.serverUnreachable", serverName);
         result.typeDisplayName = CmUtil.getLocalizedString("issue.connectionIssueType");
         result.status = IssueStatus.ERROR;
      }
      return result;
   }

   private IssueInfo getApplmgmtDownIssue(URI serverRef) {
      // Both properties come from one retrieval; row 1 holds the applmgmtExistsAndDown flag, which
      // must be a non-null Boolean to unbox.
      Object[][] serverProps = getServerProperties(new String[] { "name", "applmgmtExistsAndDown" }, serverRef);
      String serverName = (String) serverProps[0][0];
      boolean applmgmtDown = (boolean) (Boolean) serverProps[1][0];
      if (!applmgmtDown) {
         return null;
      }
      IssueInfo result = new IssueInfo();
      result.entity = serverRef;
      result.entityName = serverName;
      result.description = CmUtil.getLocalizedString("issue.applmgmtNotRunning", serverName);
      result.typeDisplayName = CmUtil.getLocalizedString("issue.applmgmtIssueType");
      result.status = IssueStatus.ERROR;
      return result;
   }

   private Object[][] getServerProperties(String[] propertyNames, URI serverRef) {
      ObjectIdentityConstraint serverConstraint = QueryUtil.createObjectIdentityConstraint(serverRef);
      DataRetrieverResult<InternalServerInfo> serverResult = _dataRetriever.retrieveServers(serverConstraint);
      ServerPropertyValueExtractor serverPropertyExtractor = _dataRetriever.getServerValueExtractor();
      return serverPropertyExtractor.getValues(serverResult.getResult(), propertyNames);
   }

   /**
    * For example, a query targeting "Issue" with info.entity EQUALS a cm:Server URI and one
    * property spec naming only "info" matches; asking for "info" and "name", using two specs or a
    * non-property constraint does not.
    */
   private static boolean querySpecRelevant(QuerySpec qs, ObjectReferenceService objectReferenceService) {
      Constraint queryConstraint = qs.resourceSpec.constraint;
      if (!(queryConstraint instanceof PropertyConstraint)) {
         return false;
      }
      PropertyConstraint pc = (PropertyConstraint) queryConstraint;
      boolean constraintMatch = ISSUE_TYPE.equals(queryConstraint.targetType) && pc.comparator == Comparator.EQUALS
            && ISSUE_ENTITY_PROPERTY.equals(pc.propertyName) && CmReferenceUtil
                  .isReferenceOfType(pc.comparableValue, "cm:Server", objectReferenceService);

      PropertySpec[] pSpecs = qs.resourceSpec.propertySpecs;
      boolean propertySpecMatch = (pSpecs.length == 1 && pSpecs[0].propertyNames.length == 1
            && pSpecs[0].propertyNames[0].equals(ISSUE_INFO_PROPERTY));

      return constraintMatch && propertySpecMatch;
   }
}
