/*
 * Keeps the room's users in one process-wide instance, keyed by user id, together with the local
 * user's id and a user count. Join and update store the UserInfo, leave removes it, and clear
 * resets everything. Readers get a fresh list, which getSortUserList orders by role. Map access is
 * synchronized on the instance.
 */
package com.gensee.user;

import com.gensee.routine.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 房间用户列表（线程安全）
 */
public class UserManager {
    private static final UserManager INS = new UserManager();

    /**
     * LinkedHashMap keeps insertion order, so getUserList returns users in the order they first
     * joined; putting an existing id again keeps its original position.
     */
    private final Map<Long, UserInfo> users = new LinkedHashMap<Long, UserInfo>();
    private long myUserId;
    private int userCount;

    public static UserManager getIns() {
        return INS;
    }

    /**
     * Every join overwrites myUserId, even when user is null.
     */
    public synchronized void userJoin(UserInfo user, long myUserId) {
        this.myUserId = myUserId;
        if (user != null) {
            users.put(user.getId(), user);
        }
    }

    /**
     * The incoming object replaces the one stored under the same id, or is added if the id is new.
     */
    public synchronized void userUpdate(UserInfo user, int updateFlag) {
        if (user != null) {
            users.put(user.getId(), user);
        }
    }

    public synchronized void userLeave(long userId) {
        users.remove(userId);
    }

    public synchronized void clear() {
        users.clear();
        myUserId = 0;
        userCount = 0;
    }

    public synchronized List<UserInfo> getUserList() {
        return new ArrayList<UserInfo>(users.values());
    }

    /** 主持人在前，其次主讲/嘉宾，再其他人；同级按名字 */
    public List<UserInfo> getSortUserList() {
        // Sorts outside the lock, on the copy returned by getUserList, so the map is never
        // reordered; for example, presenter Bob (rank 1) comes before attendee Al (rank 2) despite
        // the names, and a null name sorts as empty, ahead of any other name.
        List<UserInfo> list = getUserList();
        Collections.sort(list, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo a, UserInfo b) {
                int r = rank(a) - rank(b);
                if (r != 0) {
                    return r;
                }
                String na = a.getName() == null ? "" : a.getName();
                String nb = b.getName() == null ? "" : b.getName();
                return na.compareTo(nb);
            }
        });
        return list;
    }

    private static int rank(UserInfo u) {
        // A host who is also presenter ranks 0, because the host bit is checked first.
        return u.isHost() ? 0 : (u.isPresenter() || u.IsPanelist()) ? 1 : 2;
    }

    public synchronized UserInfo getUserByUserId(long userId) {
        return users.get(userId);
    }

    public synchronized UserInfo getMyUserInfo() {
        // Returns null until a join has set myUserId and that user is present in the map.
        return users.get(myUserId);
    }

    public boolean isHost() {
        UserInfo self = getMyUserInfo();
        return self != null && self.isHost();
    }

    public boolean isPanlist() {
        UserInfo self = getMyUserInfo();
        return self != null && self.IsPanelist();
    }

    /** 房间引擎用户（网页/播放器观众以外） */
    public boolean isRtUser(long userId) {
        UserInfo user = getUserByUserId(userId);
        // An unknown id returns false, as does a user whose role has the web-attendee bit.
        return user != null && (user.getRole() & UserInfo.RT_ROLE_ATTENDEE_WEB) == 0;
    }

    public synchronized void setUserCount(int count) {
        // Only stored; clear resets it to 0.
        userCount = count;
    }
}
