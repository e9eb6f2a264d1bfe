package com.q1.sdk.core;

import com.q1.sdk.core.db.dao.AccountHistoryDao;

/**
 * Run once by SdkInternal.init off the main thread: makes the device UUID that every request signs
 * with, and opens (on first run creates) the account-history database.
 */
public class InitTask implements Runnable {
    @Override
    public void run() {
        Logger.debug("uuid: " + ToastUtil.getUuid());
        Logger.debug("accounts used before: " + AccountHistoryDao.getInstance().getAll().size());
    }
}
