/*
 * Checks that the app object keeps what it is given. The first test sets an account, two bound
 * houses, the same two as bound communities and a current community, then resets and rebuilds the
 * OxmManager singleton for the same app and reads everything back. The second test stores a banner
 * list under a key and reads it back typed through a fastjson TypeReference, while its version
 * lands in the default preferences. Each test starts from the app that TestSupport.freshApp
 * returns in setUp.
 */
package com.torroto.citylife;

import com.alibaba.fastjson.TypeReference;
import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.BannerImageView;
import com.torroto.citylife.web.model.BindedHouse;
import com.torroto.citylife.web.model.Community;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MWKeyAppTest {
    /**
     * Replaced before every test by the instance TestSupport.freshApp returns, so each test starts
     * from that app.
     */
    private MWKeyApp app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    /**
     * Builds a bound house whose name is "小区" followed by the code and whose owner type is always
     * "1"; house("C2", "3", "1", "102") is named 小区C2, which is what the name assertion below
     * expects.
     */
    private static BindedHouse house(String code, String building, String unit, String house) {
        BindedHouse h = new BindedHouse();
        h.setCode(code);
        h.setName("小区" + code);
        h.setBuilding(building);
        h.setUnit(unit);
        h.setHouse(house);
        h.setOwnerType("1");
        return h;
    }

    @Test
    public void keepsAccountCommunitiesAndHousesAcrossAFreshOxmManager() {
        Account account = new Account();
        account.setUserName("13800000001");
        account.setSsoKey("key-1");
        account.setNickname("张三");
        app.setAccount(account);
        BindedHouse a = house("C1", "1", "2", "301");
        BindedHouse b = house("C2", "3", "1", "102");
        app.setBindedHouses(Arrays.asList(a, b));
        // Arrays.<Community>asList only compiles because BindedHouse is a Community, so the same
        // two objects serve as houses and as communities.
        app.setBindedCommunities(Arrays.<Community>asList(a, b));
        app.setCurrentCommunity(b);

        // The manager is dropped and built again, so the reads below check that the values outlive
        // a new manager made for the same app.
        TestSupport.resetOxmManager();
        OxmManager.getInstance(app);

        assertEquals("13800000001", app.getAccount().getUserName());
        assertEquals("key-1", app.getAccount().getSsoKey());
        assertEquals("张三", app.getAccount().getNickname());
        assertEquals("C2", app.getCurrentCommunity().getCode());
        assertEquals("小区C2", app.getCurrentCommunity().getName());
        // Both bound lists are compared as sets of codes, so the order they come back in does not
        // matter.
        HashSet<String> codes = new HashSet<>();
        for (Community c : app.getBindedCommunities()) codes.add(c.getCode());
        assertEquals(new HashSet<>(Arrays.asList("C1", "C2")), codes);
        HashSet<String> houses = new HashSet<>();
        // Each house is keyed as code/building/unit/house, so house("C1", "1", "2", "301") becomes
        // "C1/1/2/301".
        for (BindedHouse h : app.getBindedHouses()) houses.add(h.getCode() + "/" + h.getBuilding() + "/" + h.getUnit() + "/" + h.getHouse());
        assertEquals(new HashSet<>(Arrays.asList("C1/1/2/301", "C2/3/1/102")), houses);
    }

    @Test
    public void setBannerIsReadBackAndBumpsItsVersion() {
        BannerImageView banner = new BannerImageView();
        banner.setImgurl("http://img.example/1.png");
        banner.setUrl("http://page.example/1");
        banner.setType("1");
        // 42 is the version given with the list, checked below under the key plus "_version".
        app.setBanner("ggbanner", Collections.singletonList(banner), 42L);

        List<BannerImageView> back = app.getBanner("ggbanner", new TypeReference<ArrayList<BannerImageView>>() {
        });
        assertEquals(1, back.size());
        assertEquals("http://img.example/1.png", back.get(0).getImgurl());
        assertEquals("1", back.get(0).getType());
        assertEquals(42L, app.getDefaultPreferences().getLong("ggbanner_version", 0));
        // A key that was never set reads back as null, not as an empty list.
        assertNull(app.getBanner("banner3", new TypeReference<ArrayList<BannerImageView>>() {
        }));
    }
}
