// Stand-in for the analytics SDK (obfuscated u.a.a.*): the tracker configuration and its builder
// a(trackIds, domain); b() turns automatic activity tracking off, a() builds.
package u.a.a;

import java.util.ArrayList;
import java.util.List;

public final class k_2 {
    public final List<String> trackIds;
    public final String trackDomain;
    public final boolean autoTracking;

    private k_2(List<String> trackIds, String trackDomain, boolean autoTracking) {
        this.trackIds = trackIds;
        this.trackDomain = trackDomain;
        this.autoTracking = autoTracking;
    }

    public static final class a {
        private final List<String> trackIds;
        private final String trackDomain;
        private boolean autoTracking = true;

        public a(List<String> trackIds, String trackDomain) {
            this.trackIds = new ArrayList<>(trackIds);
            this.trackDomain = trackDomain;
        }

        public a b() {
            autoTracking = false;
            return this;
        }

        public k_2 a() {
            return new k_2(trackIds, trackDomain, autoTracking);
        }
    }
}
