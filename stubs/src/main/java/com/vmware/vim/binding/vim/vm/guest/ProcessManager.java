// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public interface ProcessManager extends ManagedObject {
   long startProgram(ManagedObjectReference vm, GuestAuthentication auth, ProgramSpec spec);
   ProcessInfo[] listProcesses(ManagedObjectReference vm, GuestAuthentication auth, long[] pids);

   public static class ProgramSpec extends DynamicData {
      public String programPath;
      public String arguments;
      public String workingDirectory;
      public String[] envVariables;

      public ProgramSpec() {
      }

      public ProgramSpec(String programPath, String arguments, String workingDirectory, String[] envVariables) {
         this.programPath = programPath;
         this.arguments = arguments;
         this.workingDirectory = workingDirectory;
         this.envVariables = envVariables;
      }
   }

   /**
    * Carries only pid, endTime and exitCode, while the API's guest process info also has name,
    * owner, cmdLine and startTime.
    */
   public static class ProcessInfo extends DynamicData {
      public long pid;
      public Calendar endTime;
      public Integer exitCode;

      public long getPid() {
         return pid;
      }

      public Calendar getEndTime() {
         return endTime;
      }

      public Integer getExitCode() {
         return exitCode;
      }
   }
}
