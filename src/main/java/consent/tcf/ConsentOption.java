/*
 * Defines two consent options, ONE and TWO, each built with an int.
 */
package consent.tcf;

public enum ConsentOption {
   ONE(1),
   TWO(2);

   ConsentOption(int value) {
   }
}
