/*
 * Holds one room user: a fixed id and client type, plus a name and a role bit set that can change.
 * The role constants are distinct powers of two, so one int can hold several roles at once, and
 * each isX method tests its own bit.
 */
package com.gensee.routine;

/**
 * 房间用户，角色为按位组合
 */
public class UserInfo {
    /**
     * Each role is one bit; for example, role 3 = HOST|PRESENTOR makes both isHost and isPresenter
     * true.
     */
    public static final int RT_ROLE_HOST = 1;
    public static final int RT_ROLE_PRESENTOR = 2;
    public static final int RT_ROLE_PANELIST = 4;
    public static final int RT_ROLE_ATTENDEE = 8;
    /** 网页/播放器观众，不是房间引擎用户 */
    public static final int RT_ROLE_ATTENDEE_WEB = 16;
    public static final int RT_ROLE_ASSISTANT = 32;

    private final long id;
    /**
     * volatile, so a name or role set on one thread is seen by readers on others without locking;
     * the group and user-data fields are plain.
     */
    private volatile String name;
    private volatile int role;
    private final int clientType;
    private String strUserData;
    private String groupId;
    private String groupName;

    public UserInfo(long id, String name, int role) {
        // Client type defaults to -1 when it is not given.
        this(id, name, role, -1);
    }

    public UserInfo(long id, String name, int role, int clientType) {
        this.id = id;
        this.name = name;
        this.role = role;
        this.clientType = clientType;
    }

    public long getId() {
        return id;
    }

    /**
     * Same value as getId.
     */
    public long getUserId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isHost() {
        return (role & RT_ROLE_HOST) != 0;
    }

    public boolean isPresenter() {
        return (role & RT_ROLE_PRESENTOR) != 0;
    }

    public boolean IsPanelist() {
        return (role & RT_ROLE_PANELIST) != 0;
    }

    public boolean isAssistant() {
        return (role & RT_ROLE_ASSISTANT) != 0;
    }

    public void setStrUserData(String strUserData) {
        this.strUserData = strUserData;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "UserInfo{id=" + id + ", name=" + name + ", role=" + role + ", clientType=" + clientType + "}";
    }
}
