/*
 * Drives the community chooser from end to end on Robolectric. Setup unbinds the user's only house
 * on the stub server through the SSO service, then opens the home screen, which starts the
 * communities list when no community is current. The test builds each next activity itself from
 * the intent the previous one recorded. It walks the region levels by tapping list rows once the
 * server has filled them, then hands the chooser's result back to the communities list by hand.
 */
package com.torroto.citylife;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.web.RetrofitManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

import static com.torroto.citylife.HomeLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user with no bound community logs in: the home screen opens the community chooser, and the
 * community chosen among the regions becomes current.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityChoiceTest {
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        // The unbinding must succeed, with result 1, before the home screen is built, so that the
        // home screen starts with no bound community.
        assertEquals(1, ((Number) RetrofitManager.getInstance().getSsoService().relieveBindHouse("320102", "C001", "01", "01",
                "0101", HomeLogin.PHONE, "张三", 1, 0).execute().body().get("result")).intValue());
        controller = HomeLogin.home();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy end the home activity's lifecycle after each test.
        controller.pause().stop().destroy();
    }

    /**
     * Pops recorded intents in order, discarding those for other screens, and returns the first
     * whose component matches. Each call consumes what it reads, so a second call only sees later
     * starts. It fails at once, rather than waiting, when the queue runs out.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** Taps the row named name in the current level's list, once the server has filled it. */
    private static void choose(final Activity select, final String name) throws Exception {
        // The one-element array lets the anonymous Callable hand the matching row index out; -1
        // means not found yet, and if several rows carry the name the last one wins.
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) select.findViewById(R.id.listView);
                // The null check covers polls made before the level's list view exists.
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    // Each row item is a Map, and the row's label is read from its "name" key.
                    if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // The list is looked up again after the wait, because the one found inside the Callable is
        // local to it.
        ListView list = (ListView) select.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // Idling lets the click's work, such as loading the next level, run before the next
        // choice.
        HomeLogin.idle();
    }

    @Test
    public void withNoCurrentCommunityTheChooserOpensAndAChoiceBecomesCurrent() throws Exception {
        final HomeActivity home = controller.get();
        // The intent the home screen recorded is replayed into a real CommunitiesActivity, whose
        // single bound entry is then tapped to open the chooser.
        Activity communities = Robolectric.buildActivity(CommunitiesActivity.class, started(home, CommunitiesActivity.class)).setup().get();
        ListView bound = (ListView) communities.findViewById(R.id.listView);
        assertEquals(1, bound.getAdapter().getCount());
        bound.performItemClick(bound.getAdapter().getView(0, null, bound), 0, 0);

        Intent selectIntent = started(communities, SelectCommunityActivity.class);
        Activity select = Robolectric.buildActivity(SelectCommunityActivity.class, selectIntent).setup().get();
        choose(select, "东江省");
        // Back on a deeper level goes back a level, not out of the chooser
        select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(select.isFinishing());
        select.onBackPressed();
        choose(select, "东江省");
        choose(select, "临江市");
        choose(select, "东城区");
        assertEquals(1, ((FragmentActivity) select).getSupportFragmentManager().getBackStackEntryCount());
        choose(select, "阳光花园");
        assertTrue(select.isFinishing());
        // Separately built activities don't pass results to each other here, so the chooser's
        // result code and intent are delivered to the communities list by hand; receiving them
        // must finish that list.
        shadowOf(communities).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(communities.isFinishing());
        // The home label changes asynchronously, so it is polled. The wuye code WY001 then shows
        // that the choice was stored as the app's current community.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "阳光花园".equals(((TextView) home.findViewById(R.id.txt_currentCommunity)).getText().toString());
            }
        });
        assertEquals("WY001", home.getWKeyApp().getCurrentCommunity().getWuyeCode());
    }
}
