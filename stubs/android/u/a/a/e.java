// Stand-in for the analytics SDK (obfuscated u.a.a.*): the kinds of custom parameters.
package u.a.a;

public enum e {
    ECOMMERCE_PARAM,
    PAGE_PARAM,
    SESSION_PARAM
}
