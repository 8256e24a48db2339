// Stand-in for the analytics SDK (obfuscated u.a.a.*): a(type, id) builds the key of custom parameter
// number id of the given kind ("cb4", "cp1", "cs1").
package u.a.a;

public final class f {
    public static String a(e type, int id) {
        switch (type) {
            case ECOMMERCE_PARAM:
                return "cb" + id;
            case PAGE_PARAM:
                return "cp" + id;
            default:
                return "cs" + id;
        }
    }
}
