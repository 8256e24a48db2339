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
}
