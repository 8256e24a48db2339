/*
 * Holds result codes for finishing activities, and firstAppStart turns a flag into one of two of
 * them.
 */
package de.dallera.app.util;

public final class ResultCode {
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static int firstAppStart(boolean isFirst) {
        return Companion.firstAppStart(isFirst);
    }


    private static final int YES = 1;
    private static final int NO = -1;
    public static final int isFirstAppStart = YES;
    public static final int notFirstAppStart = NO;
    public static final int openParcelLabelDetails = 1002;

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }

        /*
         * Public Methods
         */

        public final int firstAppStart(boolean isFirst) {
            // True gives isFirstAppStart, which is 1, and false gives notFirstAppStart, which is
            // -1.
            return isFirst ? isFirstAppStart : notFirstAppStart;
        }
    }
}
