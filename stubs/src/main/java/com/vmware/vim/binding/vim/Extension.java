// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class Extension extends DataObject {
   public String key;
   public Description description;
   public String version;
   public String company;
   public ServerInfo[] server;
   public Calendar lastHeartbeatTime;
   public ManagedEntityInfo[] managedEntityInfo;
   public TaskTypeInfo[] taskList;
   public EventTypeInfo[] eventList;
   public ResourceInfo[] resourceList;
   public Boolean shownInSolutionManager;
   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public void setDescription(Description description) {
      this.description = description;
   }
   public void setVersion(String version) {
      this.version = version;
   }
   public ServerInfo[] getServer() {
      return server;
   }
   public void setServer(ServerInfo[] server) {
      this.server = server;
   }
   public void setLastHeartbeatTime(Calendar lastHeartbeatTime) {
      this.lastHeartbeatTime = lastHeartbeatTime;
   }
   public void setManagedEntityInfo(ManagedEntityInfo[] managedEntityInfo) {
      this.managedEntityInfo = managedEntityInfo;
   }
   public void setTaskList(TaskTypeInfo[] taskList) {
      this.taskList = taskList;
   }
   public void setEventList(EventTypeInfo[] eventList) {
      this.eventList = eventList;
   }
   public void setResourceList(ResourceInfo[] resourceList) {
      this.resourceList = resourceList;
   }
   public void setShownInSolutionManager(Boolean shownInSolutionManager) {
      this.shownInSolutionManager = shownInSolutionManager;
   }
   public static class EventTypeInfo extends DataObject {
      public String eventID;
      public String eventTypeSchema;
   }
   public static class ResourceInfo extends DataObject {
      public String locale;
      public String module;
      public KeyValue[] data;
      public void setLocale(String locale) {
         this.locale = locale;
      }
      public void setModule(String module) {
         this.module = module;
      }
      public void setData(KeyValue[] data) {
         this.data = data;
      }
   }
   public static class ServerInfo extends DataObject {
      public String url;
      public Description description;
      public String company;
      public String type;
      public String[] adminEmail;
      public String serverThumbprint;
      public String getUrl() {
         return url;
      }
      public void setUrl(String url) {
         this.url = url;
      }
      public void setDescription(Description description) {
         this.description = description;
      }
      public void setCompany(String company) {
         this.company = company;
      }
      public String getType() {
         return type;
      }
      public void setType(String type) {
         this.type = type;
      }
      public void setAdminEmail(String[] adminEmail) {
         this.adminEmail = adminEmail;
      }
   }
   public static class TaskTypeInfo extends DataObject {
      public String taskID;
      public void setTaskID(String taskID) {
         this.taskID = taskID;
      }
   }
}
