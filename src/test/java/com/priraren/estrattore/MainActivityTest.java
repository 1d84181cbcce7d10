/*
 * Robolectric tests that drive MainActivity through its screen: the draw button, shaking, the
 * toolbar menu, dialogs, speech, vibration and the saved settings. The device method registers a
 * fake accelerometer and makes the default language speakable. range builds the extras
 * MainActivity reads. start opens the activity, passes its voice-data check and reports the speech
 * engine ready, so every later step can assert on spoken text. After each action the helpers idle
 * the main looper so that posted work has run. They then read the latest dialog, the spoken text
 * and the four counters.
 */
package com.priraren.estrattore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * A fake sensor clock in nanoseconds, moved forward 100 ms for each event so every reading is
     * later than the one before.
     */
    private long sensorTime;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The device: an accelerometer and a speech engine that speaks the default language. */
    @Before
    public void device() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without a registered accelerometer, the activity's shake and tilt listeners would
        // receive no events.
        shadowOf(sensors).addSensor(accelerometer);
        // The activity asks for the default locale, and test 466 expects the engine to end up
        // speaking it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    /** The extras SplashScreen sends for the range from..to. */
    private static Intent range(int from, int to) {
        // Worked example: range(11, 100) sends NUM_PARTICLES 90 and NUM_ADD_PARTICLES 10, the
        // values SplashScreenTest expects for 11..100. A later putExtra with the same key replaces
        // the zero jolly defaults.
        return new Intent().putExtra("NUM_PARTICLES", to - from + 1).putExtra("NUM_ADD_PARTICLES", from - 1)
                .putExtra("NUM_JOLLY", 0).putExtra("NAME_JOLLY", "");
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume, so its voice-data check
        // request is already pending when open returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
    }

    /** Opens MainActivity and answers its voice data check with a pass. */
    private void start(Intent intent) {
        open(intent);
        voiceCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // Reporting SUCCESS to the engine's own init listener stands in for the engine becoming
        // ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Drops the voice-check and install requests, so started() in a test returns only intents
        // that the test itself caused.
        shadowOf(main).clearNextStartedActivities();
    }

    private void voiceCheck(int result) {
        // Takes the pending voice-data request out of the queue; open must have run first, or
        // there is nothing to read.
        Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(check, result, new Intent());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void draw() {
        main.findViewById(R.id.button_next).performClick();
        idle();
    }

    private void shake() {
        // Readings of 20, 0, 20 give two swings of 20, each above the 12 that ShakeDetectorTest
        // shows is not enough, which makes one shake.
        for (float x : new float[] {20, 0, 20}) {
            sensorEvent(x);
        }
        idle();
    }

    private void sensorEvent(float x) {
        sensorTime += 100_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).setTimestamp(sensorTime).build());
    }

    private static AlertDialog dialog() {
        // Returns null when no dialog has been shown (see 361), so shown() and title() must only
        // follow a draw or a menu action that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String shown() {
        // A jolly ball's text has " + " and the jolly name after the number, as the jolly tests
        // show.
        return ((TextView) dialog().findViewById(R.id.textEstratto)).getText().toString();
    }

    private static String title() {
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void assertCounters(String... expected) {
        // The order is drawn, remaining, jolly drawn, jolly remaining. Passing two values checks
        // only the first two counters.
        int[] ids = {R.id.num_estratti, R.id.num_restanti, R.id.jolly_estratti, R.id.jolly_restanti};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(ids[i]));
        }
    }

    private void menu(int id) {
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Runs the item's handler directly, without opening the overflow menu.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The menu item as the user sees it once the overflow menu is opened. */
    private MenuItem item(int id) {
        Toolbar bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Opening and then closing the overflow once makes the item show its title, icon, check
        // state and visibility as a user would see them.
        bar.showOverflowMenu();
        idle();
        bar.hideOverflowMenu();
        return bar.getMenu().findItem(id);
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawShowsSpeaksAndCountsEveryNumberOnce() {
        start(range(1, 10));
        HashSet<String> numbers = new HashSet<>();
        draw();
        numbers.add(shown());
        // The spoken text is the shown number followed by ", ".
        assertEquals(shown() + ", ", spoken());
        ImageView ball = dialog().findViewById(R.id.imageEstratto);
        assertEquals(R.drawable.lottoviolet, shadowOf(ball.getDrawable()).getCreatedFromResId());
        // One number is drawn and nine of ten remain.
        assertCounters("1", "9");

        for (int i = 2; i <= 10; i++) {
            draw();
            numbers.add(shown());
        }
        // Ten distinct values from ten draws shows that no number came up twice.
        assertEquals(10, numbers.size());
        assertTrue(numbers.contains("1") && numbers.contains("10"));
        assertCounters("10", "0");

        // An eleventh draw only shows the no_more toast and leaves the counters at 10 and 0.
        draw();
        assertEquals(main.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        assertCounters("10", "0");
    }

    @Test
    public void automaticJollyBallsShowTheNameAndMoveTheJollyCounters() {
        // Two automatic jolly balls are spread among the ten numbers.
        start(range(1, 10).putExtra("NUM_JOLLY", 2).putExtra("NAME_JOLLY", "Star"));
        assertCounters("0", "10", "0", "2");
        int jolly = 0;
        for (int i = 0; i < 10; i++) {
            draw();
            if (shown().endsWith(" + Star")) {
                jolly++;
                // Speech reads the jolly ball with ", " where the screen shows " + ".
                assertEquals(shown().replace(" + ", ", "), spoken());
                assertEquals(String.valueOf(jolly), text(R.id.jolly_estratti));
            }
        }
        assertEquals(2, jolly);
        assertCounters("10", "0", "2", "0");
    }

    @Test
    public void shakeDrawsOncePerPauseWhileOn() {
        start(range(1, 10));
        shake();
        assertCounters("1", "9");
        shake();
        assertCounters("1", "9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        shake();
        assertCounters("2", "8");

        menu(R.id.shake);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        shake();
        assertCounters("2", "8");
    }

    @Test
    public void shakeDrawsEveryNumberOfAHundred() {
        start(range(1, 100));
        // Each of the 100 shakes is followed by an 1800 ms pause, so every shake draws and the
        // whole range is used up.
        for (int i = 0; i < 100; i++) {
            shake();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        }
        assertCounters("100", "0");
    }

    private Bitmap tiltAndRender(float x) {
        // The ball view is the first child of the animation container, and test 347 shows it can
        // be replaced after draws.
        View view = ((ViewGroup) main.findViewById(R.id.animation)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Six tilt readings, each followed by a draw into the same bitmap, give the balls frames
        // to move in. The last frame is what gets counted.
        for (int frame = 0; frame < 6; frame++) {
            sensorEvent(x);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** Counts the pixels of one colour in the left and the right half. */
    private static int[] pixels(Bitmap bitmap, int color) {
        int[] halves = new int[2];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    // x * 2 / width is 0 for the left half and 1 for the right. With width 100, x
                    // 49 gives 0 and x 50 gives 1.
                    halves[x * 2 / bitmap.getWidth()]++;
                }
            }
        }
        return halves;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ballsRollWithTheTiltAndThinOutAfterDraws() {
        int orange = 0xFFE65100;
        start(range(1, 3));
        // A positive x reading of 9.8 puts every pixel of this colour in the left half, and −9.8
        // puts them all in the right.
        int[] left = pixels(tiltAndRender(9.8f), orange);
        assertTrue(left[0] > 0);
        assertEquals(0, left[1]);
        int[] right = pixels(tiltAndRender(-9.8f), orange);
        assertEquals(0, right[0]);
        assertTrue(right[1] > 0);

        draw();
        int[] after = pixels(tiltAndRender(9.8f), orange);
        // After one draw no pixel of the first colour is left, while the second colour shows up in
        // the left half.
        assertEquals(0, after[0] + after[1]);
        assertTrue(pixels(tiltAndRender(9.8f), 0xFF2E7D32)[0] > 0);
    }

    @Test
    public void animationKeepsFiftyBallsUntilFewerRemain() {
        // 52 numbers: after two draws 50 remain and the ball view is still the same object. After
        // the third draw, 49 remain and it has been replaced.
        start(range(1, 52));
        ViewGroup animation = main.findViewById(R.id.animation);
        View first = animation.getChildAt(0);
        draw();
        draw();
        assertSame(first, animation.getChildAt(0));
        draw();
        assertNotSame(first, animation.getChildAt(0));
    }

    @Test
    public void repeatShowsAndSpeaksTheLastAgainWithoutCountingIt() {
        // Three jolly balls among three numbers, so every draw is a jolly ball.
        start(range(1, 3).putExtra("NUM_JOLLY", 3).putExtra("NAME_JOLLY", "Star"));
        menu(R.id.repeat);
        // Repeat before any draw opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        draw();
        String last = shown();
        // Clearing the spoken text lets 367 prove that repeat speaks again instead of leaving the
        // earlier speech in place.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        menu(R.id.repeat);
        assertEquals(last, shown());
        assertEquals(last.replace(" + ", ", "), spoken());
        // The counters stay at one drawn and one jolly drawn, so repeat is not counted as a draw.
        assertCounters("1", "2", "1", "2");
        draw();
        assertCounters("2", "1", "2", "1");
    }

    @Test
    public void undoShowsTheNumberBeforeTheLast() {
        start(range(1, 10));
        draw();
        String first = shown();
        menu(R.id.undo);
        // Undo with only one number drawn has nothing before it and shows the no_more toast.
        assertEquals(main.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        draw();
        menu(R.id.undo);
        assertEquals(first, shown());
        assertEquals(first + ", ", spoken());
        // Undo shows and speaks the earlier number but leaves the counters at 2 and 8.
        assertCounters("2", "8");
    }

    @Test
    public void manualJollyMarksTheBallsOfThoseNumbersInTheDrawnList() {
        // In 11..100, the entry 5 lies outside the range, so only 15 and 95 count and the jolly
        // counter starts at 2.
        start(range(11, 100).putExtra("MANUAL_JOLLY", "15 95 5").putExtra("NAME_JOLLY", "Star"));
        assertCounters("0", "90", "0", "2");
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
            draw();
            // The list of drawn numbers uses a single space where the dialog shows " + ", so the
            // texts are matched that way.
            drawn.add(shown().replace(" + ", " "));
        }
        menu(R.id.extracted);
        ListAdapter list = dialog().getListView().getAdapter();
        assertEquals(90, list.getCount());
        List<String> jolly = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
            // The list holds the numbers in the order they were drawn.
            assertEquals(drawn.get(i), list.getItem(i));
            if (drawn.get(i).endsWith(" Star")) jolly.add(drawn.get(i));
        }
        jolly.sort(null);
        assertEquals(List.of("15 Star", "95 Star"), jolly);
        assertCounters("90", "0", "2", "0");
    }

    @Test
    public void audioVibrationAndShakeToggleAreSavedAndRestored() {
        start(range(1, 10));
        assertEquals(main.getString(R.string.audioON), item(R.id.audio).getTitle());
        // Audio, vibration and shake are each switched once from their defaults (on, off, on).
        menu(R.id.audio);
        menu(R.id.vibra);
        menu(R.id.shake);
        MenuItem audio = item(R.id.audio);
        assertEquals(main.getString(R.string.audioOFF), audio.getTitle());
        assertFalse(audio.isChecked());
        assertEquals(R.drawable.audio_off, shadowOf(audio.getIcon()).getCreatedFromResId());
        assertEquals(main.getString(R.string.vibraON), item(R.id.vibra).getTitle());
        assertEquals(main.getString(R.string.shakeOFF), item(R.id.shake).getTitle());

        draw();
        assertNull(spoken());
        // With vibration on, a draw vibrates for 100 ms, and with audio off nothing is spoken.
        assertEquals(100, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The audio choice is stored under the "Audio" key of the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Audio", true));
        // After destroy, a fresh start must show all three choices as they were saved, not their
        // defaults.
        controller.pause().stop().destroy();
        start(range(1, 10));
        assertEquals(main.getString(R.string.audioOFF), item(R.id.audio).getTitle());
        assertEquals(main.getString(R.string.vibraON), item(R.id.vibra).getTitle());
        assertEquals(main.getString(R.string.shakeOFF), item(R.id.shake).getTitle());
    }

    @Test
    public void vibrationItemIsHiddenWithoutAVibrator() {
        // Set on the application before start, so the activity sees a device without a vibrator.
        shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        start(range(1, 10));
        assertFalse(item(R.id.vibra).isVisible());
        assertTrue(item(R.id.shake).isVisible());
    }

    @Test
    public void ttsSettingsOpenTheSystemScreen() {
        start(range(1, 10));
        menu(R.id.tts_settings);
        assertEquals("com.android.settings.TTS_SETTINGS", started().getAction());
    }

    @Test
    public void voiceCheckStartsTheEngineOrOpensTheInstallScreen() {
        // open, not start: the voice-data check is left unanswered so the test can answer it
        // itself.
        open(range(1, 10));
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The request code the activity uses for the voice-data check.
        assertEquals(291, check.requestCode);
        // Clears the check request so that started() below returns the install screen intent.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        Intent install = started();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        // A failed check opens the install screen and creates no speech engine yet.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Coming back from the install screen starts the engine.
        shadowOf(main).receiveResult(install, Activity.RESULT_CANCELED, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once ready, the engine is set to the default language that device() made available.
        assertEquals(Locale.getDefault(), shadowOf(tts).getCurrentLanguage());
        draw();
        assertEquals(shown() + ", ", spoken());
    }

    private Dialog info() {
        menu(R.id.info);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void infoShowsCreditsAndOpensTheStoreUntilTheTwelfthPress() {
        start(range(1, 10));
        info();
        assertEquals(main.getString(R.string.app_name), title());
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The message begins with the version label and the version name.
        assertTrue(message, message.startsWith(main.getString(R.string.version) + ": 1.0"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the app's store page and the neutral button opens the
        // publisher search.
        assertEquals("market://details?id=com.priraren.estrattore", started().getDataString());
        info();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://search?q=pub:Luca+Ferri", started().getDataString());

        for (int press = 3; press < 12; press++) {
            info().dismiss();
        }
        info();
        assertEquals(main.getString(R.string.sircily), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ImageView picture = (ImageView) custom.getChildAt(0);
        assertEquals(R.drawable.sircily, shadowOf(picture.getDrawable()).getCreatedFromResId());
        info();
        assertEquals(main.getString(R.string.app_name), title());
    }

    @Test
    public void infoOpensTheAmazonStoreOnAmazonDevices() {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        start(range(1, 10));
        info();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("amzn://apps/android?p=com.priraren.estrattore", started().getDataString());
        info();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("amzn://apps/android?s=com.priraren", started().getDataString());
    }

    @Test
    public void restartGoesBackToTheRangeDialog() {
        start(range(1, 10));
        menu(R.id.restart);
        assertEquals(SplashScreen.class.getName(), started().getComponent().getClassName());
        // Restart opens SplashScreen and finishes this activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingToHome() {
        start(range(1, 10));
        // Both the key down and the key up are sent, as a real back press delivers them.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(main.getString(R.string.exit),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The activity stays open until the exit question is confirmed.
        assertFalse(main.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // Confirming finishes the activity and starts the home screen.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void rotationReloadsTheBannerAndKeepsTheDraw() {
        start(range(1, 10));
        assertFalse(main.isFinishing());
        ViewGroup banner = main.findViewById(R.id.adViewLayout);
        View before = banner.getChildAt(0);
        assertTrue(before instanceof AdView);
        draw();

        RuntimeEnvironment.setQualifiers("+land");
        // The same activity object survives the rotation, so the draw count survives with it.
        controller.configurationChange();
        idle();
        assertSame(main, controller.get());
        // The banner holder ends up with exactly one child, a new AdView that replaced the old
        // one.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertNotSame(before, banner.getChildAt(0));
        assertCounters("1", "9");
    }
}
