/*
 * A single shared instance answers two questions for the reply path: whether a code means success,
 * which holds only for 0, and which string resource describes the code. NAMES is indexed by
 * command number, and only the commands given a name get a command-specific lookup.
 */
package com.q1.sdk.http;

import com.q1.sdk.core.ResourceUtil;

/**
 * Maps a command's result code to its message string, Q1_Resp_<command>_<code> (N1 for -1), or to the
 * general Q1_Resp_Error where the code has none.
 */
public final class ResultCodeChecker {
    private static final ResultCodeChecker instance = new ResultCodeChecker();
    private static final String[] NAMES = new String[33];

    static {
        NAMES[2] = "Login";
        NAMES[3] = "PhoneCode";
        NAMES[4] = "BindPhone";
        NAMES[7] = "Register";
        NAMES[8] = "GuestLogin";
        NAMES[12] = "ResetPassword";
        NAMES[13] = "RealName";
        NAMES[15] = "Config";
        NAMES[16] = "QueryUser";
        NAMES[19] = "PhoneResetCode";
        NAMES[20] = "IdCardBind";
        NAMES[21] = "EmailCode";
        NAMES[22] = "EmailReset";
        NAMES[23] = "ChangePassword";
        NAMES[24] = "OpenLogin";
        NAMES[25] = "OrderAdd";
        NAMES[26] = "PayOrderConfirm";
    }

    private ResultCodeChecker() {
    }

    public static ResultCodeChecker getInstance() {
        return instance;
    }

    public boolean isSuccess(int code) {
        return code == 0;
    }

    public int getResId(int cmd, int code) {
        int id = 0;
        if (cmd >= 0 && cmd < NAMES.length && NAMES[cmd] != null) {
            // A negative code is written as "N" plus its magnitude. For example, command 2 with
            // code -1 looks up "Q1_Resp_Login_N1", and command 25 with code 3 looks up
            // "Q1_Resp_OrderAdd_3".
            id = ResourceUtil.getStringId("Q1_Resp_" + NAMES[cmd] + "_" + (code < 0 ? "N" + -code : code));
        }
        // An id of 0 is taken as a missing string, so an unnamed command, an out-of-range command
        // or an unlisted code falls back to Q1_Resp_Error.
        return id != 0 ? id : ResourceUtil.getStringId("Q1_Resp_Error");
    }

    public int getErrorResId(int cmd, int code) {
        return getResId(cmd, code);
    }
}
