/*
 * Checks the roster order RtSdk.getSortUsers returns from the shared UserManager: host or
 * presenter first, then the panelist, then the rest by name, and again after an update and a
 * leave.
 */
package com.gensee.user;

import static org.junit.Assert.assertEquals;

import com.gensee.room.RtSdk;
import com.gensee.routine.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private static List<String> names(List<UserInfo> users) {
        List<String> l = new ArrayList<>();
        for (UserInfo u : users) {
            l.add(u.getName());
        }
        return l;
    }

    @Test
    public void hostThenPresenterAndPanelistsThenByName() {
        UserManager um = UserManager.getIns();
        RtSdk sdk = new RtSdk();
        // UserManager is a singleton, so it is emptied before the fixed ids go in.
        um.clear();
        long me = 3;
        um.userJoin(new UserInfo(1, "zoe", UserInfo.RT_ROLE_ATTENDEE), me);
        um.userJoin(new UserInfo(2, "bob", UserInfo.RT_ROLE_ATTENDEE_WEB), me);
        um.userJoin(new UserInfo(3, "me", UserInfo.RT_ROLE_PANELIST), me);
        um.userJoin(new UserInfo(4, "ann", UserInfo.RT_ROLE_ATTENDEE), me);
        um.userJoin(new UserInfo(5, "tom", UserInfo.RT_ROLE_HOST | UserInfo.RT_ROLE_PRESENTOR), me);
        // tom holds host and presenter, me is the panelist, and ann, bob and zoe follow
        // alphabetically, whatever their attendee role.
        assertEquals(List.of("tom", "me", "ann", "bob", "zoe"), names(sdk.getSortUsers()));

        // ann becomes presenter and is renamed; tom leaves
        um.userUpdate(new UserInfo(4, "amy", UserInfo.RT_ROLE_PRESENTOR), 0);
        // With tom gone and ann renamed amy as presenter, amy leads and the rest keep their order.
        um.userLeave(5);
        assertEquals(List.of("amy", "me", "bob", "zoe"), names(sdk.getSortUsers()));
    }
}
