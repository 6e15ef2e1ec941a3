/*
 * Declares seven int constants in a nested class, with no methods or state.
 */
package com.google.android.gms.ads.a;

public final class a {
    // Generated resource ids
    public static final class a_2 {
        /**
         * The values rise by one from s1 through s7, so each name maps to a distinct id.
         */
        public static final int s1 = 2131558685;
        public static final int s2 = 2131558686;
        public static final int s3 = 2131558687;
        public static final int s4 = 2131558688;
        public static final int s5 = 2131558689;
        public static final int s6 = 2131558690;
        public static final int s7 = 2131558691;
    }
}
