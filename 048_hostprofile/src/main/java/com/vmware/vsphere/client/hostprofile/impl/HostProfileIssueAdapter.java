/*
 * Lists warning issues for a host profile, one for each attached host whose answer file status
 * comes back invalid. getIssues checks that the queried entity is a HostProfile reference, loads
 * the profile, and narrows its entities to distinct host references. It then asks the profile
 * manager on the profile's own server for their answer file statuses and turns each invalid status
 * into an issue through the two builder methods. A failure to load the profile yields no issues; a
 * failure while querying statuses is logged, and the issues gathered so far are returned.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides list of host profile issues. 
 * The host profile issue is created when the host is not able to answer additional customization settings.
 */
@type("Issue,HostProfileIssue")
public class HostProfileIssueAdapter extends IssueAdapterBase {

   private static final Log _logger = LogFactory.getLog(HostProfileIssueAdapter.class);

   /**
    * Keys come from the position of the status in the returned array, so the third status gives
    * "hostProfileIssue-2"; a key is unique only within one call.
    */
   private static final String ISSUE_KEY_FORMAT = "hostProfileIssue-%d"; //$NON-NLS-1$
   
   private static final String HOST_PROFILE_ISSUE_TYPE = "HostProfileIssue"; //$NON-NLS-1$

   private DataService _dataService;

   /**
    * Creates HostProfileIssueAdapter
    * @param dataService
    */
   public HostProfileIssueAdapter(DataService dataService) {
      super(HOST_PROFILE_ISSUE_TYPE);
      _dataService = dataService;
   }

   /**
    * @see IssueAdapterBase#getIssues(QuerySpec, RequestContext)
    */
   protected IssueData[] getIssues(QuerySpec query, RequestContext context) {
      // Returned as is on every early exit, and reused at the end as the typed target for toArray.
      IssueData[] result = new IssueData[0];

      Object profileRef = extractEntityFromQuerySpec(query);
      if (!(profileRef instanceof ManagedObjectReference)) {
         return result;
      }
      // Only profile references are handled; a query on a host or cluster reference yields no
      // issues.
      if (!((ManagedObjectReference)profileRef).getType().equals(HostProfile.class.getSimpleName())) {
         return result;
      }

      HostProfile profile = null;
      try {  
         profile = (HostProfile) ManagedObjectUtil.getManagedObject((ManagedObjectReference)profileRef);
      } catch (Exception e) {
         _logger.warn("Could not retrieve host profile.", e); //$NON-NLS-1$
         return result;
      }
      
      // With no host attached, the remote status query is skipped entirely.
      ManagedObjectReference[] entities = getAssociatedHosts(profile);
      if (entities.length == 0) {
         return result;
      }
      Set<IssueData> issues = new HashSet<IssueData>();
      try {
         // The profile manager is picked by the server GUID of the profile's own reference, so
         // statuses come from the server that holds the profile.
         ProfileManager profileManager = HostProfileUtils.getProfileManager(profile._getRef().getServerGuid());
         AnswerFileStatusResult[] answerFileStatuses = profileManager.queryAnswerFileStatus(entities);
         if (answerFileStatuses != null && answerFileStatuses.length > 0){
            for (int i = 0; i < answerFileStatuses.length; i++){
               // Only the invalid status produces an issue; every other status is skipped.
               if (answerFileStatuses[i].status.equals(ProfileManager.AnswerFileStatus.invalid.toString())) {
                  IssueData issue = createHostProfileIssueForIncompleteSetting(
                        String.format(ISSUE_KEY_FORMAT, i), answerFileStatuses[i].host, (ManagedObjectReference) profileRef);
                  issues.add(issue);
               }
            }
         }
         
      } catch (Exception e) {
         _logger.warn("Could not retrieve host profile manager.", e); //$NON-NLS-1$
      }
      // Because the passed array has length zero, toArray allocates a new array sized to the set.
      result = issues.toArray(result);
      return result;
   }
   
   /**
    * Returns distinct HostSystem references from the profile's entities; a null entity array gives
    * an empty array, other entity types are dropped, and the HashSet does not keep the original
    * order.
    */
   private ManagedObjectReference[] getAssociatedHosts(HostProfile profile) {
      ManagedObjectReference[] entities = profile.getEntity();
      if (entities == null) {
         return new ManagedObjectReference[0];
      }
      Set<ManagedObjectReference> result = new HashSet<ManagedObjectReference>();
      for (int i = 0; i < entities.length; i++) {
         if (entities[i].getType().equals(HostSystem.class.getSimpleName())) {
            result.add(entities[i]);
         }
      }
      return result.toArray(new ManagedObjectReference[result.size()]);
   }
   
   /**
    * The issue is attached to the profile reference rather than the host, so it is listed under
    * the profile; the status and description come from the caller.
    */
   private IssueData createHostProfileIssue(String key, String description,
         IssueStatus issueStatus, ManagedObjectReference profileRef) {

      IssueData issue = new IssueData();
      issue.key = key;
      issue.issueInfo = new IssueInfo();
      issue.issueInfo.entity = profileRef;
      issue.issueInfo.typeDisplayName = I18nUtil
            .getLocalizedString("hostProfileIssue.displayName"); //$NON-NLS-1$
      issue.issueInfo.description = description;
      issue.issueInfo.status = issueStatus;

      return issue;
   }
   
   /**
    * Issues a WARNING whose description names the host; if the host cannot be loaded, the error is
    * logged and the issue is still created without the host name in its description.
    */
   private IssueData createHostProfileIssueForIncompleteSetting(String key,
         ManagedObjectReference hostRef, ManagedObjectReference profileRef) {

      String description = ""; //$NON-NLS-1$
      try {
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         description = I18nUtil.getLocalizedString("issues.hostRequireAdditionalCustomization", host.getName()); //$NON-NLS-1$
      } catch (Exception e) {
         _logger.error(e);
      }
      IssueData issue = createHostProfileIssue(key, description, IssueStatus.WARNING, profileRef); 
      return issue;
   }

}
