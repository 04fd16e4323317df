/*
 * Runs the home screen's voice assistant after a login. Spoken words are handed to
 * EventManagerFactory.hear, and the results are read from the speech popup and from the last
 * TextToSpeech shadow. setUp waits until the community has loaded, answers the audio permission
 * request and reports the TTS engine as initialised, in that order, before any test speaks. wakeUp
 * opens the popup; say then hands over one phrase. pageUrl reads the intents the home screen
 * started.
 */
package com.torroto.citylife;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.torroto.citylife.fees.activity.AlipayWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.Callable;

import static com.torroto.citylife.HomeLogin.idle;
import static com.torroto.citylife.HomeLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice assistant on the home screen reached from a login: what is said is handed to
 * the speech SDK stand-in as its microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    /**
     * The phrase expected after waking up and again as the answer to a hello.
     */
    private static final String GREETING = "您好，请问有什么需要为您服务?";
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        controller = HomeLogin.home();
        home = controller.get();
        // The voice commands build their page addresses from the current community, so nothing is
        // said before it has loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getCurrentCommunity() != null;
            }
        });
        // the system answers the permission request of onCreate, and the speech engine is ready
        home.onRequestPermissionsResult(123, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Reports the last TextToSpeech instance as initialised, as the engine would after
        // startup.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy so it stops listening before the next
        // test.
        controller.pause().stop().destroy();
    }

    private ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private boolean popupShowing() {
        // Null-checked, so this also answers false when no popup exists.
        return home.getPopWindow_speech() != null && home.getPopWindow_speech().isShowing();
    }

    private String popupMessage() {
        return ((TextView) home.getPopWindow_speech().getContentView().findViewById(R.id.tvVoiceMessage2)).getText().toString();
    }

    /** The wake-up word, then the greeting is spoken and recognition listens. */
    private void wakeUp() {
        EventManagerFactory.hear("管家管家");
        // Idled twice before wakeUp returns.
        idle();
        idle();
    }

    private void say(String words) throws Exception {
        EventManagerFactory.hear(words);
        idle();
    }

    @Test
    public void theWakeUpWordOpensTheSpeechPopupAndTheGreetingIsSpoken() {
        assertFalse(popupShowing());
        wakeUp();
        assertTrue(popupShowing());
        assertEquals(GREETING, tts().getLastSpokenText());
    }

    /** The address of the web page the home screen opened last. */
    private String pageUrl() {
        // Started intents are consumed in order until one for AlipayWebViewActivity is found.
        // Intents for other screens are skipped and lost to later calls.
        Intent page = shadowOf(home).getNextStartedActivity();
        while (page != null && !AlipayWebViewActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = shadowOf(home).getNextStartedActivity();
        }
        return page.getStringExtra("Url");
    }

    @Test
    public void aRecognisedPayRequestOpensTheFeePage() throws Exception {
        wakeUp();
        say("我要缴费");
        // The address must carry the community code and the logged-in phone.
        assertTrue(pageUrl().startsWith("http://wx.vendor.example/rLife/jfPage.aspx?wuyeCode=WY001&username=" + HomeLogin.PHONE));
        assertFalse(popupShowing());
    }

    @Test
    public void aRecognisedMealOrderOpensTheShopOverTls() throws Exception {
        wakeUp();
        say("我要订餐");
        assertTrue(pageUrl().startsWith("https://www.vendor-shop.example/main/superKey/m_proList.aspx?project=rlife&community=C001&"));
    }

    @Test
    public void helloIsAnsweredAndAnUnknownPhraseIsNotUnderstood() throws Exception {
        wakeUp();
        // Cleared so the greeting checked next comes from the hello, not from the wake-up.
        tts().clearLastSpokenText();
        say("你好");
        assertEquals(GREETING, tts().getLastSpokenText());

        // Lets the answer to the hello finish before the next phrase is heard.
        idle();
        say("今天天气怎么样");
        assertEquals("对不起，我没听懂您在说什么。", popupMessage());
        assertEquals("对不起，我没听懂您在说什么。", tts().getLastSpokenText());
    }

    @Test
    public void closingThePopupRestartsWakeUp() throws Exception {
        wakeUp();
        // Quits through the popup's own button.
        home.getPopWindow_speech().getContentView().findViewById(R.id.btnVoiceQuit).performClick();
        assertFalse(popupShowing());
        // Cleared before waking up again.
        tts().clearLastSpokenText();
        wakeUp();
        assertTrue(popupShowing());
    }
}
