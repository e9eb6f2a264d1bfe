package com.q1.sdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The role last named by a report call: server id, role id and level, in the order the report
 * calls pass them to update.
 */
public class RoleTracker {
    private static int serverId;
    private static String roleId = "";
    private static int level;

    public static synchronized void update(int server, String role, int roleLevel) {
        serverId = server;
        roleId = role;
        level = roleLevel;
    }

    /**
     * 0 until a role is reported, and for a role id that is not a number.
     */
    public static synchronized int getRoleId() {
        try {
            return Integer.parseInt(roleId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The role as report fields, added to pay records.
     */
    public static synchronized Map<String, Object> getRoleData() {
        Map<String, Object> data = new HashMap<>();
        data.put("serverid", serverId);
        data.put("actorid", roleId);
        data.put("level", level);
        return data;
    }

    public static synchronized void clear() {
        update(0, "", 0);
    }
}
