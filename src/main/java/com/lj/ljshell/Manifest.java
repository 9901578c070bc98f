/*
 * Holds custom permission name strings as compile-time constants, so code can name them without
 * repeating the literals. Five use the teacher.permission prefix, while receiver uses
 * teacher.internal.
 */
package com.lj.ljshell;

public final class Manifest {

    public static final class permission {
        public static final String KW_SDK_BROADCAST = "com.lj.ljshell.teacher.permission.KW_SDK_BROADCAST";

        public static final String MIPUSH_RECEIVE = "com.lj.ljshell.teacher.permission.MIPUSH_RECEIVE";

        public static final String PROCESS_PUSH_MSG = "com.lj.ljshell.teacher.permission.PROCESS_PUSH_MSG";

        public static final String PUSH_PROVIDER = "com.lj.ljshell.teacher.permission.PUSH_PROVIDER";

        public static final String PUSH_WRITE_PROVIDER = "com.lj.ljshell.teacher.permission.PUSH_WRITE_PROVIDER";

        public static final String receiver = "com.lj.ljshell.teacher.internal.receiver";
    }
}
