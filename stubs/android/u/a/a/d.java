// Stand-in for the analytics SDK (obfuscated u.a.a.*): the tracker type that the parameter-key getters
// in CaldalinUtil take (they do not use it).
package u.a.a;

public class d {
}
