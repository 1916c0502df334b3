/*
 * Collects the criteria for selecting tasks and tests each ClientTaskInfo against them in accepts.
 * The criteria are target entity, task states, initiator names and root task keys, plus the
 * recent-only flag and paging values that the caller reads. Each criterion set stays null until
 * the first add call, and a null or empty set imposes no condition. Paging values are only stored
 * here; the caller slices its results with them.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter tasks from the task monitor
 */
public class ClientTaskFilter {

   /**
    * Marks "no page requested"; only the page starts at this value, while the page size defaults
    * to 50.
    */
   public static final int UNSPECIFIED_COUNT = -1;

   private int _page = UNSPECIFIED_COUNT;
   private int _pageSize = 50;

   private boolean _recentTasksOnly;
   private Set<TaskState> _taskStates;
   private Set<String> _userNames;
   private Set<String> _rootTaskKeys;
   private ManagedObjectReference _taskTargetEntity;

   /**
    * Negative values are rejected, so once a page is set the filter cannot return to
    * UNSPECIFIED_COUNT.
    */
   public void setPage(int page) {
      if (page < 0) {
         throw new IllegalArgumentException("page number cannot be " + page);
      }
      _page = page;
   }

   public int getPage() {
      return _page;
   }

   public void setPageSize(int pageSize) {
      if (pageSize < 0) {
         throw new IllegalArgumentException("page size cannot be " + pageSize);
      }
      _pageSize = pageSize;
   }

   public int getPageSize() {
      return _pageSize;
   }

   public void setRecentTasks(boolean recentTasksOnly) {
      _recentTasksOnly = recentTasksOnly;
   }

   public boolean recentTasksOnly() {
      return _recentTasksOnly;
   }

   public void setEntity(ManagedObjectReference taskTargetEntity) {
      ValidationUtil.paramsNotNull(taskTargetEntity);
      _taskTargetEntity = taskTargetEntity;
   }

   public void addRootTaskKey(String taskKey) {
      ValidationUtil.paramsNotNull(taskKey);
      if (_rootTaskKeys == null) {
         _rootTaskKeys = new HashSet<String>();
      }
      // Duplicate keys collapse in the HashSet.
      _rootTaskKeys.addAll(Arrays.asList(taskKey));
   }

   public void addTaskStates(TaskState taskState) {
      ValidationUtil.paramsNotNull(taskState);
      if (_taskStates == null) {
         // EnumSet.of returns a mutable set, so later calls can add to it; adding QUEUED then
         // RUNNING leaves both in the set.
         _taskStates = EnumSet.of(taskState);
      } else {
         _taskStates.add(taskState);
      }
   }

   public void addUserNames(TaskFilterSpec.ByUsername userNames) {
      ValidationUtil.paramsNotNull(userNames);
      if (_userNames == null) {
         _userNames = new HashSet<String>();
      }
      for (String userName : userNames.userList) {
         _userNames.add(userName);
      }
   }

   /**
    * Returns whether or not this filter accepts the specified task info.
    */
   public boolean accepts(ClientTaskInfo taskInfo) {
      // A task whose entity is not a ManagedObjectReference, null included, passes this check even
      // when an entity criterion is set.
      if (_taskTargetEntity != null
            && taskInfo.entity instanceof ManagedObjectReference
            && !ManagedObjectUtil.areEqual((ManagedObjectReference) taskInfo.entity,
                  _taskTargetEntity)) {
         return false;
      }
      if (_taskStates != null && !_taskStates.isEmpty() && !_taskStates.contains(taskInfo.state)) {
         return false;
      }
      if (_userNames != null && !_userNames.isEmpty() && !_userNames.contains(taskInfo.initiator)) {
         return false;
      }
      // A subtask matches through its rootTaskKey, and a top-level task, whose rootTaskKey is
      // null, matches through its own key. For example, with keys {t1}, a task whose rootTaskKey
      // is t1 passes and task t1 itself passes. Null keys are never added, so contains(null) is
      // false.
      if (_rootTaskKeys != null && !_rootTaskKeys.isEmpty()
            && !_rootTaskKeys.contains(taskInfo.rootTaskKey)
            && !(taskInfo.rootTaskKey == null && _rootTaskKeys.contains(taskInfo.key))) {
         return false;
      }
      return true;
   }
}
