// Stand-in for the vendored socket-client library's TextUtils (not in the first commit):
// only isEmpty, which SysParamMgr and SysParameterMgr call.
package com.allatix.socket.common.interfaces.utils;

public class TextUtils {
    /**
     * True for null or a zero-length string.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
