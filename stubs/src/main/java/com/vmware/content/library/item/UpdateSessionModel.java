// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import java.io.Serializable;
import java.util.List;

import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A session that updates the content of a library item. */
public class UpdateSessionModel implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String libraryItemId;
   private State state;
   private Long clientProgress;
   private PreviewInfo previewInfo;
   private List<WarningBehavior> warningBehavior;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(String libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public Long getClientProgress() {
      return clientProgress;
   }

   public void setClientProgress(Long clientProgress) {
      this.clientProgress = clientProgress;
   }

   public PreviewInfo getPreviewInfo() {
      return previewInfo;
   }

   public void setPreviewInfo(PreviewInfo previewInfo) {
      this.previewInfo = previewInfo;
   }

   public List<WarningBehavior> getWarningBehavior() {
      return warningBehavior;
   }

   public void setWarningBehavior(List<WarningBehavior> warningBehavior) {
      this.warningBehavior = warningBehavior;
   }

   public static final class State extends ApiEnumeration<State> {
      private static final long serialVersionUID = 1L;

      public static final State ACTIVE = new State("ACTIVE");
      public static final State ERROR = new State("ERROR");
      public static final State CANCELED = new State("CANCELED");

      /**
       * The library's states also include DONE, which this stub lacks, so valueOf("DONE") gives a
       * new unknown value instead of a constant.
       */
      private static final State[] VALUES = { ACTIVE, ERROR, CANCELED };

      private State(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static State valueOf(String name) {
         for (State v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new State(name);
      }
   }
}
