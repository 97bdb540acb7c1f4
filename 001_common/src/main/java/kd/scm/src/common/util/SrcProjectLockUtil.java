/*
 * Keeps named locks as entries in one static concurrent set. A key is held from a successful
 * tryLockProject until unLockProject removes it.
 */
package kd.scm.src.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 寻源项目锁：自动开标等任务执行期间持有项目锁，其他操作先尝试加锁判断任务是否正在执行
 */
public class SrcProjectLockUtil {

    /** 已持有的锁 */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * 自动开标任务的项目锁标识
     */
    public static String getBidAutoLockKey(long projectId) {
        return "src_bidautoopen_" + projectId;
    }

    /**
     * 定时任务的项目锁标识
     */
    public static String getAutoTaskLockKey(String taskKey, long projectId) {
        return taskKey + "_" + projectId;
    }

    /**
     * 尝试加锁，锁已被持有时返回false
     */
    public static boolean tryLockProject(String lockKey) {
        // Set.add on the concurrent set returns true only for the caller that inserts the key.
        // Example key: src_bidautoopen_100.
        return LOCKS.add(lockKey);
    }

    /**
     * 释放锁
     */
    public static void unLockProject(String lockKey) {
        // Removing a key that isn't held does nothing, and a key that is never unlocked stays in
        // the set.
        LOCKS.remove(lockKey);
    }
}
