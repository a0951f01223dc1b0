package com.fenmeno.cateyesync;

public final class Manifest {

    public static final class permission {
        /**
         * Name of this package's C2D_MESSAGE permission, kept as a string constant.
         */
        public static final String C2D_MESSAGE = "com.fenmeno.cateyesync.permission.C2D_MESSAGE";

    }

}
