package consent.tcf;

import app.tcf.restrictions.SegmentType;
import java.util.List;

public final class ConsentPayload {
   public final List<SegmentType> getSegmentTypes() {
      throw null;
   }

   public final ConsentOption getConsentOption() {
      throw null;
   }

   public final Boolean getEnabled() {
      throw null;
   }

   /**
    * A payload cannot choose the segments of a version 2 TC string that is not service specific.
    */
   public final void fail() {
      throw new IllegalStateException("a consent payload is not supported for this TC model");
   }
}
