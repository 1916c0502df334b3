/*
 * Reads and writes health update filters for one cluster through the HealthUpdateManager and
 * cluster data supplied by InfraHelper. Call setProvider first: it stores the provider id and
 * derives the target filter name from it. getFilter then finds the provider's filter with that
 * name and returns either a blank template or a model with the existing selections marked.
 * applyFilter takes such a model back, replaces any existing filter with a new one, and attaches
 * either the cluster or the listed hosts. The only state between calls is the provider id and
 * target name, which reset clears.
 */
package com.vmware.vsphere.client.cluster.ha.proactive.impl;

import com.vmware.vim.binding.vim.HealthUpdateInfo;
import com.vmware.vim.binding.vim.HealthUpdateManager;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.cluster.ha.proactive.FilterHealthUpdateInfo;
import com.vmware.vsphere.client.cluster.ha.proactive.FilterHostInfo;
import com.vmware.vsphere.client.cluster.ha.proactive.FilterModel;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Manage Filters at Cluster Level
 */

public class FilterManager {
   private static final Log _logger = LogFactory.getLog(FilterManager.class);
   /**
    * Prefix of every generated filter name; the cluster moid and the provider id follow, separated
    * by dots.
    */
   private static final String PREFIX_FILTERNAME = "ngc.";

   private InfraHelper _infraHelper;
   /**
    * Both values start empty, so every query and build method returns null or false until
    * setProvider has run.
    */
   private String _targetFilterName = "";
   private String _providerId = "";

   /* Check all the params are valid and safe to create the target filter */
   private Boolean isReadyToBuild() {
      // Needs a ready InfraHelper plus a non-empty provider id and target name; reset empties the
      // last two, which disables the manager again.
      return (_infraHelper != null
            && _infraHelper.isReady()
            && StringUtils.isNotEmpty(_targetFilterName)
            && StringUtils.isNotEmpty(_providerId));
   }

   /**
    * Only whitespace is removed from the provider id; e.g. cluster moid c1 and provider "my
    * provider" give "ngc.c1.myprovider".
    */
   private String getAutoFilterName(String providerId) {
      return PREFIX_FILTERNAME + _infraHelper.getClusterMoid() + "." + providerId.replaceAll("\\s+","");
   }

   /**
    * Empties provider and target name so a later setProvider can retarget the manager; returns
    * this for chaining.
    */
   public FilterManager reset(){
      _targetFilterName = "";
      _providerId = "";
      return this;
   }

   public FilterManager(InfraHelper controller) {
      _infraHelper = controller;
   }

   /**
    * The target name is recomputed from the cluster moid on each call, so InfraHelper must already
    * be present; returns this for chaining.
    */
   public FilterManager setProvider(String providerId){
      this._providerId = providerId;
      this._targetFilterName = getAutoFilterName(providerId);
      return this;
   }

   /**
    * True only when one of the current provider's filters has exactly the target name; not ready
    * answers false.
    */
   public Boolean checkFilterExists() {
      if (!isReadyToBuild()) {
         return false;
      }
      return StringUtils.isNotEmpty(getTargetFilterId(_targetFilterName));
   }

   /**
    * Returns null when not ready, a blank template when no filter of that name exists, and
    * otherwise the template with the existing filter's info ids and entities marked on.
    */
   public FilterModel getFilter() throws Exception {
      if (!isReadyToBuild()) {
         return null;
      }
      String filterId = getTargetFilterId(_targetFilterName);
      if (!StringUtils.isNotEmpty(filterId)) {
         return buildFilterTemplate();
      }
      else {
         return buildFilter(filterId);
      }
   }

   /**
    * Replaces rather than edits the filter, so an existing filter gets a new id. Every listed info
    * id and, at host level, every listed host is applied regardless of isFilterOn, so callers pass
    * only the chosen entries. The new filter is named from setProvider's target name, not from
    * filter.name.
    */
   public void applyFilter(FilterModel filter) throws NotFound {
      assert (filter != null);
      assert (filter.providerId != null);
      assert (filter.name != null);

      String filterName = filter.name;
      String targetFilterId = filter.id;
      String providerId = filter.providerId;
      boolean filterExists;

      // if the Id has not been populated, just query based on Filter Name
      if (StringUtils.isEmpty(targetFilterId)) {
         targetFilterId = getTargetFilterId(filterName);
      }

      // A null or empty id after the lookup means the provider has no filter with that name.
      filterExists = StringUtils.isEmpty(targetFilterId) ? false : true;

      HealthUpdateManager hm = _infraHelper.getHealthManager();

      assert(hm != null);

      // recreate the filter and move on irrespective of any previous filters
      // get all the info ids to set
      ArrayList<String> listHealthInfo = new ArrayList<String>();

      for(FilterHealthUpdateInfo hui : filter.filterHealthUpdateInfo){
         listHealthInfo.add(hui.id);
      }

      if(listHealthInfo.size() == 0) {
         // delete the filter since there are no info ids to set
         if (!filterExists) {
            return;
         }

         hm.removeFilter(targetFilterId);
         return;
      }

      // get all the entities to filter: the cluster itself or each host
      ArrayList<String> listEntities = new ArrayList<String>();

      // At cluster level only the cluster moid is attached and the host entries are ignored.
      if(filter.isClusterLevelSet == true){
         listEntities.add(_infraHelper.getClusterMoid());
      }
      else {
         for (FilterHostInfo fhi : filter.filterHostInfo) {
            listEntities.add(fhi.hostMoref);
         }
      }

      // With info ids but no entities the method returns before any server call, so an existing
      // filter stays unchanged.
      if (listEntities.size() == 0) {
         return;
      }

      // build the set of info ids
      String arrayInfoIdsToSet [] =
            listHealthInfo.toArray(new String[listHealthInfo.size()]);
      String newId = null;

      if (!filterExists) {
         // addFilter returns the id of the created filter, which the entity attachment below
         // needs.
         newId = hm.addFilter(providerId, _targetFilterName, arrayInfoIdsToSet);
      }
      else {
         // remove and add the filter and the other set
         hm.removeFilter(targetFilterId);
         newId = hm.addFilter(providerId, _targetFilterName, arrayInfoIdsToSet);
         _logger.debug(String.format("Edited filter Id {%s}, name {%s}",
               newId, _targetFilterName));
      }

      // attach the managed entities to the new filter
      handleFilterManagedEntities(listEntities, newId);
   }

   /**
    * Lists every health update info of the provider with isFilterOn false, defaults to cluster
    * level, and lists each host under the cluster with isFilterOn false. Returns null if the
    * provider returns no info list; filterHostInfo is null when the cluster has no hosts.
    */
   private FilterModel buildFilterTemplate() throws Exception {
      if (!isReadyToBuild()) {
         return null;
      }

      FilterModel phaFilter = new FilterModel();

      phaFilter.name = _targetFilterName;
      phaFilter.id = null;
      phaFilter.providerId = _providerId;

      HealthUpdateInfo[] huiList = _infraHelper
            .getHealthManager().queryHealthUpdateInfos(_providerId);

      if(huiList == null) return null;

      FilterHealthUpdateInfo[] filterInfoList = new FilterHealthUpdateInfo[huiList.length];

      int count = 0;
      for(HealthUpdateInfo hui : huiList){
         FilterHealthUpdateInfo fhui = new FilterHealthUpdateInfo();
         fhui.component = hui.componentType;
         fhui.id = hui.id;
         fhui.description = hui.description;
         fhui.isFilterOn = false;
         filterInfoList[count++] = fhui;
      }

      phaFilter.filterHealthUpdateInfo = filterInfoList;

      phaFilter.isClusterLevelSet = true;
      ManagedObjectReference[] hostMorefs = _infraHelper.getHostsUnderCluster();
      FilterHostInfo fhi;
      FilterHostInfo[] filterHostList = null;

      if(hostMorefs != null && hostMorefs.length != 0 ) {

         _logger.error("found hosts : count : " + hostMorefs.length);
         filterHostList = new FilterHostInfo[hostMorefs.length];

         count = 0;
         for (ManagedObjectReference morefHost : hostMorefs) {
            fhi = new FilterHostInfo();
            fhi.hostMoref = morefHost.getValue();
            fhi.name = _infraHelper.getHostName(morefHost);
            fhi.isFilterOn = false;
            filterHostList[count++] = fhi;
         }

         phaFilter.filterHostInfo = filterHostList;
         return phaFilter;
      }
      else {
         phaFilter.filterHostInfo = null;
         return phaFilter;
      }

   }

   /**
    * Starts from the template, then turns on each info held by the filter and each host found
    * among its entities.
    */
   private FilterModel buildFilter(String filterId) throws Exception {
      if (!isReadyToBuild()) {
         return null;
      }

      FilterModel filter = buildFilterTemplate();

      // Query Filter Info IDs
      filter.isClusterLevelSet = false;
      String[] filterInfoIds = null;

      if (StringUtils.isNotEmpty(filterId)){
         filterInfoIds = _infraHelper.getHealthManager().queryFilterInfoIds(filterId);
      }

      // match filter info IDs to actual components
      for (FilterHealthUpdateInfo hui : filter.filterHealthUpdateInfo) {
         hui.isFilterOn = isPresent(hui.id, filterInfoIds);
      }

      // Query Filter Entities Info
      ManagedObjectReference[] moRefs =
            _infraHelper.getHealthManager().queryFilterEntities(filterId);

      // A filter with no entities comes back with cluster level false and every host off.
      if((moRefs == null) || (moRefs.length == 0))
         return filter;

      //if Cluster ID exists set the property accordingly
      for(ManagedObjectReference moRef : moRefs) {
         // The first cluster entity ends the scan at once with cluster level set, so hosts listed
         // after it stay off.
         if (_infraHelper.isCluster(moRef)) {
            filter.isClusterLevelSet = true;
            return filter;
         }

         // go through the OFF hosts one by one and set them on
         turnOnFilterIfPresent(moRef, filter.filterHostInfo);
      }

      return filter;
   }

   /**
    * Linear scan by string equality; the first match is enough.
    */
   private Boolean isPresent(String id, String[] filterInfoIds){
      for (String loopId : filterInfoIds){
         if(loopId.equals(id)){
            return true;
         }
      }
      return false;
   }

   /**
    * Marks every host entry whose moref value equals the entity's value; entries with an empty
    * moref are skipped.
    */
   private void turnOnFilterIfPresent(ManagedObjectReference moRef, FilterHostInfo[] hostInfos){
      for(FilterHostInfo fhi : hostInfos) {
         if( (StringUtils.isNotEmpty(fhi.hostMoref)) &&
               (fhi.hostMoref.equals(moRef.getValue()))) {
            fhi.isFilterOn = true;
         }
      }
   }

   /**
    * Asks for the name of each of the provider's filters in turn and returns the id of the first
    * whose name equals targetFilter; unnamed filters are skipped and null means no match.
    */
   private String getTargetFilterId(String targetFilter) {
      if (!isReadyToBuild()) {
         return null;
      }

      HealthUpdateManager hm = _infraHelper.getHealthManager();
      String[] filterIds;

      // Query list of filter IDs for the current provider
      try {
         filterIds = hm.queryFilterList(_providerId);
         if (filterIds == null) return null;

         // for each filter ID query the filter name and match the target name
         for (String id : filterIds) {
            String filterName = hm.queryFilterName(id);
            _logger.error("Printing Filter Info : " + filterName);
            if (StringUtils.isEmpty(filterName)) {
               continue;
            }
            if (filterName.equals(targetFilter)) {
               return id;
            }
         }

         return null;
      }
      catch(NotFound ex) {
         // Only a not-found result is treated as absence; other failures reach the caller.
         _logger.error("Filter Not found. This is normal since the filter may not be created yet");
         return null;
      }
   }


   /**
    * Converts each moref string through InfraHelper and attaches all of them to the filter in one
    * addFilterEntities call. Returns false without any server call when the list is null or empty,
    * true otherwise.
    */
   private Boolean handleFilterManagedEntities(ArrayList<String> strMorefs,
                                               String filterId) throws NotFound {
      if((strMorefs == null) || (strMorefs.size() == 0))
         return false;

      ManagedObjectReference[] moList = new ManagedObjectReference[strMorefs.size()];
      int count = 0;
      for(String strMoref : strMorefs) {
         moList[count] = _infraHelper.getMorefFromString(strMoref);
         _logger.debug(String.format("To be Filtered Managed Entity {%s} ", moList[count].getValue()));
         count++;
      }

      if(moList.length != 0){
         _infraHelper.getHealthManager().addFilterEntities(filterId, moList);
      }

      return true;
   }

}
