/*
 * Runs a numbered-ball draw on screen: each press of the floating button or each qualifying shake
 * takes the next ball from a shuffled list, speaks its number through text to speech, shows it in
 * a dialog, optionally vibrates and refreshes the drawn and remaining counters. Some balls can
 * carry a flag whose label is shown and spoken with the number; they are chosen at random or taken
 * from a typed list of numbers. onCreate must read the launch extras and build the list before any
 * layout or animation exists, because both depend on the counts it fixes. The balls list,
 * currentIndex and the particle counters are shared by the draw, undo, repeat and list actions.
 * Behind the counters, up to 50 balls roll around a view, pulled by the accelerometer and pushed
 * apart where they overlap.
 */
package com.priraren.estrattore;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activity for one draw session; it also receives the text-to-speech engine's init result through
 * onInit.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements
        TextToSpeech.OnInitListener{

    /**
     * Last result dialog; showResult dismisses it before opening a new one, and onDestroy closes
     * it if still showing.
     */
    private AlertDialog dialog;
    private AdRequest adRequest;
    private AdView adView;
    private LinearLayout adLayout;
    private TextToSpeech tts;
    private LinearLayout animationLayout;
    /**
     * Drawn and remaining counters; the two flagged-ball views stay null unless the layout with
     * flag counters was inflated.
     */
    private TextView extractedCountView, remainingCountView, jollyExtractedView, jollyRemainingView;
    private SensorManager sensorManager;
    private DisplayMetrics dm;
    private Display display;
    /**
     * Pixels per meter on each axis, derived from the screen dpi, so the physics can work in
     * meters; ballRadius is in meters.
     */
    private float xPixelsPerMeter, yPixelsPerMeter, ballRadius;
    /**
     * Squared radius, so the overlap test can compare squared distances without a square root.
     */
    private float ballRadiusSquared;
    /**
     * Ball bitmap size in pixels, rounded to the nearest pixel.
     */
    private int ballWidthPx, ballHeightPx;
    /**
     * particleCount is how many balls the animation shows (at most 50, lowered by each draw);
     * totalParticles is the full count of numbers; addParticles shifts the first number, so ball
     * numbers run from 1 + addParticles.
     */
    private int particleCount, totalParticles, jollyCount, addParticles;
    /**
     * Holds the starting count when it is above 50. Draws lower this value first until it is back
     * to 50, and only then lower particleCount, so the animation keeps 50 balls until fewer than
     * 50 remain.
     */
    private int overflowCount = 0;
    private String jollyName = "";
    private String[] manualJolly;
    private boolean manualMode = false;
    private ShakeDetector shakeDetector;
    private Context context;
    private ParticleView particleView;
    private Toast toast;
    private String appVersion="GR";
    /**
     * Taps on the info item; the twelfth tap shows a picture instead of the info dialog and resets
     * the count.
     */
    private byte infoClicks=0;
    /**
     * shakeReady is cleared by a shake and set again by a timer, so one physical shake cannot draw
     * several balls.
     */
    private boolean audioEnabled=true, vibraEnabled=true, shakeEnabled=true, shakeReady=true;
    /**
     * Index in balls of the last drawn ball; -1 before the first draw, so currentIndex + 1 is
     * always the number drawn so far.
     */
    private int currentIndex = -1;
    private Vibrator vibrator;
    private List<Ball> balls;
    private boolean ttsReady = false;
    /**
     * Flagged balls seen on fresh draws; repeats and undos do not add to it.
     */
    private int jollyExtractedCount = 0;
    /**
     * Selects which store app or web page the rate and app-list buttons open.
     */
    private boolean amazonStore = false;

    /**
     * The label is jollyName for a flagged ball and an empty string otherwise; callers test the
     * length to choose the text format, and index must be a valid position in balls.
     */
    private String getJollyLabel(int index) {
        return balls.get(index).getJolly() ? jollyName : "";
    }

    /**
     * Wraps text in a colored font tag for formatHtml to turn into styled text in dialog titles.
     */
    private String highlightText(String text) {
        return "<font color='#FF4081'>" + text + "</font>";
    }

    /**
     * Builds a fresh banner in code, adds it to adLayout and loads it with the request made in
     * onCreate, so adRequest must already exist.
     */
    private void setupAdView() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.g);
        adLayout.addView(adView);
        adView.loadAd(adRequest);
    }

    /**
     * Builds numbers 1 + addParticles to total + addParticles in order, e.g. total 90 and
     * addParticles 10 give 11 to 100, then marks flagged balls and shuffles; the final order of
     * the list is the draw order, and currentIndex is reset to before the first draw.
     */
    private void generateBalls(int total, boolean hasJolly, int jollyCount) {
        currentIndex = -1;
        balls = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            try {
                // A ball that fails to be created is logged and left out, so the list can be
                // shorter than total.
                balls.add(new Ball(1 + i + addParticles, false));
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }
        }
        if (hasJolly) {
            if (manualMode) {
                // Manual entries are ball numbers; ball N stands at N - 1 - addParticles in the
                // unshuffled list. Entries that fail to parse or fall out of range each lower the
                // field jollyCount, not the parameter.
                for (String s : manualJolly) {
                    try {
                        int jollyIndex = Integer.parseInt(s.trim());
                        try {
                            // With addParticles 10, entry "15" gives index 15 - 1 - 10 = 4, which
                            // before any shuffle holds ball 15.
                            balls.get(jollyIndex - 1 - addParticles).jolly = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.jollyCount--;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        this.jollyCount--;
                    }
                }
            } else {
                // Shuffling before flagging the first jollyCount positions picks a random subset
                // of balls to flag.
                Collections.shuffle(balls);
                for (int j = 0; j < jollyCount; j++) {
                    try {
                        balls.get(j).jolly = true;
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The second shuffle breaks the link between flagged balls and the front of the list, so
        // flags fall at random points in the draw.
        Collections.shuffle(balls);
    }

    /**
     * ttsReady becomes true only when the engine started and accepted the device's default locale
     * with its data present; speak stays silent otherwise.
     */
    @Override
    public void onInit(int initStatus) {
        if (initStatus == TextToSpeech.SUCCESS) {
            try {
                int result = tts.setLanguage(Locale.getDefault());
                ttsReady = !(result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED);
            } catch (Exception e) {
                ttsReady = false;
            }
        } else {
            ttsReady = false;
        }
        // The listener is attached whatever the init result.
        setTtsListener(tts);
    }

    /**
     * Stores the engine and attaches a listener that does nothing, using the progress listener
     * from API 15 and the older completion listener below it.
     */
    private void setTtsListener(TextToSpeech tts) {
        this.tts = tts;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) {}
                @Override public void onError(String utteranceId) {}
            });
        } else {
            this.tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {}
            });
        }
    }

    /**
     * Stored under "Audio", which onCreate reads back with a default of true; apply writes in the
     * background.
     */
    private void setAudioPref(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("Audio", enabled);
        editor.apply();
    }

    /**
     * Returns false after a toast when number is null, which means nothing is left, and true once
     * a dialog is shown, so callers refresh counters only on success; countJolly is true only for
     * fresh draws, so replays do not count a flagged ball twice.
     */
    private boolean showResult(String number, String jollyLabel, int index, boolean countJolly) {

        if (dialog != null) {
            dialog.dismiss();
        }

        boolean shown = false;

        if (number != null) {

            View view = View.inflate(this, R.layout.extracted, null);
            ImageView imageView = view.findViewById(R.id.imageEstratto);
            TextView textView = view.findViewById(R.id.textEstratto);
            // Remaining after this ball; e.g. 90 balls and index 0 give "89", whose last digit 9
            // picks violet.
            String remaining = String.valueOf(totalParticles - index - 1);

            try {
                // Last digits 0 to 4 and 5 to 9 map to the same five colors in turn, the same rule
                // ParticleView uses for its ball bitmaps.
                if (remaining.endsWith("0")) {
                    imageView.setImageResource(R.drawable.lottoblue);
                } else if (remaining.endsWith("1")) {
                    imageView.setImageResource(R.drawable.lottogreen);
                } else if (remaining.endsWith("2")) {
                    imageView.setImageResource(R.drawable.lottoorange);
                } else if (remaining.endsWith("3")) {
                    imageView.setImageResource(R.drawable.lottored);
                } else if (remaining.endsWith("4")) {
                    imageView.setImageResource(R.drawable.lottoviolet);
                } else if (remaining.endsWith("5")) {
                    imageView.setImageResource(R.drawable.lottoblue);
                } else if (remaining.endsWith("6")) {
                    imageView.setImageResource(R.drawable.lottogreen);
                } else if (remaining.endsWith("7")) {
                    imageView.setImageResource(R.drawable.lottoorange);
                } else if (remaining.endsWith("8")) {
                    imageView.setImageResource(R.drawable.lottored);
                } else if (remaining.endsWith("9")) {
                    imageView.setImageResource(R.drawable.lottoviolet);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // A non-empty label means the ball is flagged and a label name was given; the count
            // rises only when countJolly is true.
            if (jollyLabel.length() > 0) {
                if (countJolly) jollyExtractedCount++;
                textView.setText(String.format(getString(R.string.num_with_jolly), number, jollyLabel));
            } else {
                textView.setText(number);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                    .setView(view)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Kept in the field so the next call can dismiss it before opening another.
            dialog = builder.create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Shown before getButton, since an AlertDialog creates its buttons only when shown.
            dialog.show();

            if (vibraEnabled) {
                vibrator.vibrate(100);
            }

            // Styles the OK button with the large text appearance and the app's button background,
            // using whichever API the running SDK level provides.
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    okButton.setTextAppearance(android.R.style.TextAppearance_Large);
                } else {
                    okButton.setTextAppearance(this, android.R.style.TextAppearance_Large);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    okButton.setBackground(getResources().getDrawable(R.drawable.button, context.getTheme()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    okButton.setBackground(getResources().getDrawable(R.drawable.button));
                } else {
                    okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
                }
            }

            shown = true;

        } else {
            showToast(getString(R.string.no_more));
        }

        return shown;
    }


    /**
     * Returns the next ball's number text and advances currentIndex, or returns null with the
     * index unchanged once every ball in the list is drawn. Example with 90 balls: the first 40
     * draws lower overflowCount from 90 to 50, and the 41st lowers particleCount to 49.
     */
    private String extractNext() {
        String number = null;

        if (currentIndex < balls.size() - 1) {

            currentIndex++;

            if (overflowCount > 50) {
                overflowCount--;
            } else {
                particleCount--;
            }
            // ParticleSystem sizes its particle array from particleCount only at construction, so
            // a smaller animation needs a new ParticleView; the old one stops listening to the
            // sensor before it is dropped.
            if (particleCount < 50) {
                animationLayout.removeAllViews();
                particleView.stopSensor();
                particleView = new ParticleView(this);
                animationLayout.addView(particleView);
                particleView.startSensor();
            }

            number = balls.get(currentIndex).getNumberText();
            // Speaks the number with its label, or with an empty label for a plain ball.
            speak(number + ", " + getJollyLabel(currentIndex));
        }
        return number;
    }

    private void setVibraPref(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("Vibra", enabled);
        editor.apply();
    }

    /**
     * Cancelling the previous toast keeps quick repeated messages from queuing one after another.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Replays the current ball by voice and dialog without moving currentIndex; does nothing
     * before the first draw.
     */
    private void repeatLast() {

        String number, jollyLabel;

        if (currentIndex >= 0) {
            number = balls.get(currentIndex).getNumberText();
            jollyLabel = getJollyLabel(currentIndex);
            speak(number + ", " + jollyLabel);
            showResult(number, jollyLabel, currentIndex, false);
        }
    }

    private void setShakePref(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("Shake", enabled);
        editor.apply();
    }

    /**
     * The non-short-circuit & still evaluates both flags; QUEUE_FLUSH cuts off speech still
     * playing, and on API 21 and up the text doubles as utterance id.
     */
    private void speak(String text) {
        if (audioEnabled & ttsReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            } else {
                //noinspection deprecation
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Shows the ball before the current one without changing currentIndex or counters, e.g. after
     * three draws (index 2) it shows the ball at index 1; at index 0 or -1 it passes null, which
     * gives the no-more toast.
     */
    private void undoLast() {

        String number, jollyLabel;

        if (currentIndex > 0) {
            number = balls.get(currentIndex - 1).getNumberText();
            jollyLabel = getJollyLabel(currentIndex - 1);
            speak(number + ", " + jollyLabel);
            showResult(number, jollyLabel, currentIndex - 1, false);
        } else {
            showResult(null, "", currentIndex - 1, false);
        }
    }

    /**
     * True when the package manager finds the package, false when it throws NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            //noinspection deprecation
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Uses the legacy flag on API 24 and up and the single-argument form below it.
     */
    private Spanned formatHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(text);
        }
    }

    /**
     * With 90 balls and currentIndex 4 this shows 5 drawn and 85 remaining; flagged remaining is
     * jollyCount minus the flagged balls seen so far.
     */
    private void updateCounters() {
        extractedCountView.setText(String.valueOf(currentIndex + 1));
        remainingCountView.setText(String.valueOf(totalParticles - (currentIndex + 1)));
        if (jollyExtractedView != null && jollyRemainingView != null) {
            jollyExtractedView.setText(String.valueOf(jollyExtractedCount));
            jollyRemainingView.setText(String.valueOf(jollyCount - jollyExtractedCount));
        }
    }

    /**
     * Fallback chain: check voice data, then install it, then create the engine once the install
     * screen is left, or at once if neither screen can be opened.
     */
    private void checkTtsData() {
        try {
            Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Request code 291 is matched in onActivityResult to read the check result.
            startActivityForResult(intent, 291);
        } catch (SecurityException|ActivityNotFoundException e) {
            e.printStackTrace();
            installTtsData();
        }
    }

    /**
     * Opens the install screen with request code 292; if it cannot be opened, the engine is
     * created at once with whatever data exists.
     */
    private void installTtsData() {
        try {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivityForResult(installIntent, 292);
        } catch (SecurityException|ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                tts = new TextToSpeech(this, this);
            } catch (Exception engineError) {
                engineError.printStackTrace();
                ttsReady = false;
            }
        }
    }

    /**
     * On API 14 and up the settings screen is opened by action, below that by an explicit
     * component; a screen that cannot be opened is only logged.
     */
    private void openTtsSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            startActivity(intent);
        } catch (SecurityException|ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists balls 0 to currentIndex in draw order, each as number and label; trim drops the
     * trailing space left by an empty label, and the list is empty before the first draw.
     */
    private void showExtracted() {
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_extractedd)
                .setInverseBackgroundForced(true)
                .setCancelable(true)
                .setTitle(formatHtml(highlightText(getString(R.string.extracted))));

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.extractd_item);

        for (int i = 0; i < currentIndex + 1; i++) {
            String entry = balls.get(i).getNumberText() + " " + getJollyLabel(i);
            adapter.add(entry.trim());
        }

        builder.setAdapter(adapter, null);

        builder.show();
    }

    /**
     * Matches the build manufacturer and model strings against one device family, by exact model
     * name or model prefix.
     */
    private boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("amazon") &&
                (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * A passing check creates the engine; a failed check moves on to the install screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 291) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                installTtsData();
            }
        } else if (requestCode == 292) {
            // Back from the install screen, so the new voice data can be used.
            tts = new TextToSpeech(this, this);
        }
    }

    /**
     * Asks before leaving; yes sends the task back, finishes and opens the home screen, while no
     * or cancel just closes the dialog.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.exit)
                .setTitle(formatHtml(highlightText(getString(android.R.string.dialog_alert_title))))
                .setCancelable(true)
                .setMessage(getString(R.string.exit))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    //Closing our application
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.moveTaskToBack(true);
                        MainActivity.this.finish();
                        //Return to the Android Main screen
                        try {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MainActivity.this.startActivity(startMain);
                        } catch (SecurityException|ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Removes the current banner and builds a new one with setupAdView after each configuration
     * change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adView != null) {
            adView.c();
            adLayout.removeView(adView);
        }
        setupAdView();
    }

    /**
     * The order matters: the extras fix the counts, generateBalls builds the list, the count is
     * capped at 50, and only then are the layout, ball sizes and particle view built from those
     * values.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String installerPackageName = pm.getInstallerPackageName(packageName);
        // True when the installer package, an installed store package or the device model points
        // to the alternative store, and the default store package is not installed.
        amazonStore = ("com.amazon.venezia".equals(installerPackageName) || isPackageInstalled("com.amazon.venezia") || isAmazonDevice()) && !isPackageInstalled("com.android.vending");

        checkTtsData();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioEnabled = prefs.getBoolean("Audio", true);
        // Vibration defaults to off when no preference was saved, unlike audio and shake.
        vibraEnabled = prefs.getBoolean("Vibra", false);
        shakeEnabled = prefs.getBoolean("Shake", true);

        Intent intent = getIntent();
        try {
            // A missing extra gives 0 balls.
            particleCount = intent.getIntExtra("NUM_PARTICLES", 0);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            particleCount = Integer.MAX_VALUE;
        }

        // Saved before the cap below, so totalParticles keeps the full count of numbers.
        totalParticles = particleCount;

        try {
            jollyCount = intent.getIntExtra("NUM_JOLLY", 0);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            jollyCount = Integer.MAX_VALUE;
        }

        // NUM_JOLLY of 0 switches to a typed list of numbers; if MANUAL_JOLLY is missing, the
        // split throws, manualMode stays false and jollyCount stays 0.
        if (jollyCount == 0) {
            try {
                manualJolly = intent.getStringExtra("MANUAL_JOLLY").split(" ");
                manualMode = true;
                jollyCount = manualJolly.length;
            } catch (Exception ignored) {
            }
        }

        // There cannot be more flagged balls than balls.
        if (jollyCount > particleCount) jollyCount = particleCount;

        try {
            addParticles = intent.getIntExtra("NUM_ADD_PARTICLES", 0);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            addParticles = Integer.MAX_VALUE;
        }

        try {
            jollyName = intent.getStringExtra("NAME_JOLLY");
        } catch (Exception e) {
            e.printStackTrace();
            jollyName = "";
        }

        try {
            // Balls are flagged only when there is a count and a non-empty label name.
            generateBalls(particleCount, jollyCount > 0 && jollyName.length() > 0, jollyCount);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Caps the animation at 50 balls; overflowCount keeps the full count so extractNext can
        // count down to the cap first.
        if (particleCount > 50) {
            overflowCount = particleCount;
            particleCount = 50;
        }

        // Only the layout with flagged-ball counters has those two views; otherwise they stay
        // null, which updateCounters checks.
        if (jollyCount > 0) {
            setContentView(R.layout.stats_numbers_jolly);
            jollyExtractedView = findViewById(R.id.jolly_estratti);
            jollyRemainingView = findViewById(R.id.jolly_restanti);
        } else {
            setContentView(R.layout.stats_numbers);
        }

        adView = findViewById(R.id.adView);
        adLayout = findViewById(R.id.adViewLayout);
        adRequest = new AdRequest.Builder().a();
        adView.loadAd(adRequest);

        if (!"ca-app-pub-0000000000000000/0000000000".equals(getString(R.string.banner_ad_unit_id))) {
            finish();
        }

        animationLayout = findViewById(R.id.animation);

        extractedCountView = findViewById(R.id.num_estratti);
        remainingCountView = findViewById(R.id.num_restanti);

        extractedCountView.setText("0");
        remainingCountView.setText(String.valueOf(totalParticles));

        if (jollyExtractedView != null && jollyRemainingView != null) {
            jollyExtractedView.setText("0");
            jollyRemainingView.setText(String.valueOf(jollyCount));
        }

        // Ball size in meters; at 160 dpi one meter is 160 / 0.0254 ≈ 6299 px, so a ball is 0.012
        // × 6299 + 0.5 ≈ 76 px wide.
        ballRadius = 0.012f;
        ballRadiusSquared = ballRadius * ballRadius;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        xPixelsPerMeter = dm.xdpi / 0.0254f;
        yPixelsPerMeter = dm.ydpi / 0.0254f;
        ballWidthPx = (int) (ballRadius * xPixelsPerMeter + 0.5f);
        ballHeightPx = (int) (ballRadius * yPixelsPerMeter + 0.5f);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Created only after the ball size is known, because its constructor scales bitmaps to
        // ballWidthPx and ballHeightPx.
        particleView = new ParticleView(this);
        animationLayout.addView(particleView);


        shakeDetector = new ShakeDetector();
        // Registers the shake detector for accelerometer events at UI rate; onResume registers it
        // again and onPause removes it.
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            public void onShake() {
                // Shake extraction only runs while numbers remain. shakeReady blocks further
                // shakes for 1800 ms after each one.
                if (shakeEnabled & shakeReady & currentIndex < totalParticles - 1) {
                    shakeReady = false;
                    // Java evaluates arguments left to right, so extractNext advances currentIndex
                    // before getJollyLabel and the index are read.
                    if (showResult(extractNext(), getJollyLabel(currentIndex), currentIndex, true)) {
                        updateCounters();
                    }
                    // The 1800 ms timer only re-enables shaking; its ticks do nothing.
                    new CountDownTimer(1800, 1000) {
                        public void onFinish() {
                            shakeReady = true;
                        }
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            }

        });

        FloatingActionButton fab = findViewById(R.id.button_next);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // As with the shake, extractNext runs before the label and index arguments are
                // read.
                if (showResult(extractNext(), getJollyLabel(currentIndex), currentIndex, true)) {
                    updateCounters();
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Stops and shuts down the speech engine and closes any open result dialog before the activity
     * goes away.
     */
    protected void onDestroy() {

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (adView != null) {
            adView.c();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns true for each menu id handled here and false for any other.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean selected = false;

        if (id == R.id.info) {

            // infoClicks is a byte but is reset at 12, so it never comes near overflow.
            infoClicks++;

            if (infoClicks ==12) {

                vibrator.vibrate(120);
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.sircily);
                AlertDialog.Builder pictureBuilder;
                pictureBuilder = new AlertDialog.Builder(this);
                pictureBuilder.setCancelable(true)
                        .setView(imageView)
                        .setNegativeButton(getString(R.string.sircily), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog pictureDialog = pictureBuilder.create();
                pictureDialog.show();

                infoClicks=0;

            } else {

                String message = getString(R.string.version) + ": " + appVersion + "\n\n" + getString(R.string.requested) + "\n\n" + getString(R.string.powered) + " Luca Ferri.";

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .setIcon(R.mipmap.ic_launcher)

                        .setPositiveButton(getString(R.string.rateIt), new DialogInterface.OnClickListener() {
                            // Tries the store app link first and falls back to the store web page;
                            // if that also fails, the error is only logged.
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    try {
                                        if (amazonStore) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + context.getPackageName())));
                                        } else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                                        }
                                    } catch (SecurityException | ActivityNotFoundException ignored) {
                                        if (amazonStore) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName())));
                                        } else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                        }
                                    }
                                } catch (SecurityException | ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })

                        .setNeutralButton(getString(R.string.myApps), new DialogInterface.OnClickListener() {
                            // Same fallback as the rate button, for the publisher's list of apps.
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    try {
                                        if (amazonStore) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=com.priraren")));
                                        } else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Luca+Ferri")));
                                        }
                                    } catch (SecurityException | ActivityNotFoundException ignored) {
                                        if (amazonStore) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=com.priraren")));
                                        } else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Luca+Ferri")));
                                        }
                                    }
                                } catch (SecurityException | ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })

                        .setNegativeButton(android.R.string.ok, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }

            selected = true;

        } else if (id == R.id.restart) {
            // Opens SplashScreen and finishes this activity, so the current draw state is
            // discarded.
            overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
            Intent intent = new Intent();
            intent.setClass(this, SplashScreen.class);
            startActivity(intent);
            finish();
            selected = true;
        } else if (id == R.id.repeat) {
            repeatLast();
            selected = true;
        } else if (id == R.id.undo) {
            undoLast();
            selected = true;
        } else if (id == R.id.extracted) {
            showExtracted();
            selected = true;
        } else if (id == R.id.audio) {
            // The new state is the opposite of the item's current check, then it is shown on the
            // item and saved; the vibra and shake items below work the same way.
            audioEnabled = !item.isChecked();
            item.setChecked(audioEnabled);
            setAudioPref(audioEnabled);
            selected = true;
        } else if (id == R.id.tts_settings) {
            openTtsSettings();
            selected = true;
        } else if (id == R.id.vibra) {
            vibraEnabled = !item.isChecked();
            item.setChecked(vibraEnabled);
            setVibraPref(vibraEnabled);
            selected = true;
        } else if (id == R.id.shake) {
            shakeEnabled = !item.isChecked();
            item.setChecked(shakeEnabled);
            setShakePref(shakeEnabled);
            selected = true;
        }

        return selected;
    }

    /**
     * Sensors are released while the activity is not in front, and the screen may sleep again.
     */
    protected void onPause() {
        if (adView != null) {
            adView.b();
        }
        super.onPause();
        sensorManager.unregisterListener(shakeDetector);
        particleView.stopSensor();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hides the vibration item on devices without a vibrator (checked from API 11) and makes the
     * audio, vibration and shake items' check, title and icon match the current flags.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!vibrator.hasVibrator()) {
                if (menu.findItem(R.id.vibra) != null) {
                    menu.findItem(R.id.vibra).setVisible(false);
                }
            }
        }

        if (menu.findItem(R.id.audio) != null) {
            if (audioEnabled) {
                menu.findItem(R.id.audio).setChecked(true);
                menu.findItem(R.id.audio).setTitle(getString(R.string.audioON));
                menu.findItem(R.id.audio).setIcon(R.drawable.audio_on);
            } else {
                menu.findItem(R.id.audio).setChecked(false);
                menu.findItem(R.id.audio).setTitle(getString(R.string.audioOFF));
                menu.findItem(R.id.audio).setIcon(R.drawable.audio_off);
            }
        }

        if (menu.findItem(R.id.vibra) != null) {
            if (vibraEnabled) {
                menu.findItem(R.id.vibra).setChecked(true);
                menu.findItem(R.id.vibra).setTitle(getString(R.string.vibraON));
            } else {
                menu.findItem(R.id.vibra).setChecked(false);
                menu.findItem(R.id.vibra).setTitle(getString(R.string.vibraOFF));
            }
        }

        if (menu.findItem(R.id.shake) != null) {
            if (shakeEnabled) {
                menu.findItem(R.id.shake).setChecked(true);
                menu.findItem(R.id.shake).setTitle(getString(R.string.shakeON));
            } else {
                menu.findItem(R.id.shake).setChecked(false);
                menu.findItem(R.id.shake).setTitle(getString(R.string.shakeOFF));
            }
        }

        return true;
    }

    /**
     * Reverses onPause: keeps the screen on and listens to the accelerometer again for both the
     * animation and the shake detector.
     */
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //for not allowing android device to turn off the screen
        if (adView != null) {
            adView.a();
        }
        particleView.startSensor();
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    protected void onStart() {
        super.onStart();

    }

    protected void onStop() {
        super.onStop();

    }

    /**
     * One drawn number; generateBalls sets the jolly flag directly on the field.
     */
    private static class Ball {
        int number;
        boolean jolly;

        Ball(int number, boolean jolly) {
            this.number = number;
            this.jolly = jolly;
        }

        String getNumberText() {
            return Integer.toString(number);
        }

        boolean getJolly() {
            return jolly;
        }
    }

    /**
     * Draws the background and the balls rolling with device tilt; each instance owns a
     * ParticleSystem whose size is taken from particleCount when it is built.
     */
    private class ParticleView extends View implements SensorEventListener {

        private final ParticleSystem particleSystem;
        private float xLimit;
        private float yLimit;
        private float offsetX;
        private float offsetY;
        /**
         * Timestamp of the previous physics step and its length in seconds, used by integrate.
         */
        private long lastTimestamp;
        private float lastDelta;
        private Sensor accelSensor;
        /**
         * Time of the last accelerometer event and the System.nanoTime reading when it arrived;
         * onDraw adds the time since then to estimate the current sensor time.
         */
        private long sensorTimestamp;
        private long frameTime;
        private float gravityX;
        private float gravityY;

        /**
         * One bitmap per particle at the same index, so onDraw can pair them by position.
         */
        private ArrayList<Bitmap> particleBitmaps = new ArrayList<>();
        private Bitmap backgroundBitmap;

        private int screenWidth;
        private int screenHeight;

        private Bitmap ballBitmap;

        /**
         * Decodes the five ball colors, scales them to ball size, assigns one per particle, and
         * scales the background to the screen; any failure in that block is caught and logged.
         */
        private ParticleView(Context context) {
            super(context);
            particleSystem = new ParticleSystem();
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            Bitmap blueTmp = BitmapFactory.decodeResource(getResources(), R.drawable.lottoblue);
            Bitmap greenTmp = BitmapFactory.decodeResource(getResources(), R.drawable.lottogreen);
            Bitmap orangeTmp = BitmapFactory.decodeResource(getResources(), R.drawable.lottoorange);
            Bitmap redTmp = BitmapFactory.decodeResource(getResources(), R.drawable.lottored);
            Bitmap violetTmp = BitmapFactory.decodeResource(getResources(), R.drawable.lottoviolet);

            try {
                ballBitmap = Bitmap.createScaledBitmap(blueTmp, ballWidthPx, ballHeightPx, true);
                Bitmap greenBitmap = Bitmap.createScaledBitmap(greenTmp, ballWidthPx, ballHeightPx, true);
                Bitmap orangeBitmap = Bitmap.createScaledBitmap(orangeTmp, ballWidthPx, ballHeightPx, true);
                Bitmap redBitmap = Bitmap.createScaledBitmap(redTmp, ballWidthPx, ballHeightPx, true);
                Bitmap violetBitmap = Bitmap.createScaledBitmap(violetTmp, ballWidthPx, ballHeightPx, true);

                // Colors follow the last digit of the particle index, e.g. index 7 and index 12
                // both get orange.
                for (int i = 0; i < particleCount; i++) {
                    String indexText = String.valueOf(i);
                    if (indexText.endsWith("0")) {
                        particleBitmaps.add(ballBitmap);
                    } else if (indexText.endsWith("1")) {
                        particleBitmaps.add(greenBitmap);
                    } else if (indexText.endsWith("2")) {
                        particleBitmaps.add(orangeBitmap);
                    } else if (indexText.endsWith("3")) {
                        particleBitmaps.add(redBitmap);
                    } else if (indexText.endsWith("4")) {
                        particleBitmaps.add(violetBitmap);
                    } else if (indexText.endsWith("5")) {
                        particleBitmaps.add(ballBitmap);
                    } else if (indexText.endsWith("6")) {
                        particleBitmaps.add(greenBitmap);
                    } else if (indexText.endsWith("7")) {
                        particleBitmaps.add(orangeBitmap);
                    } else if (indexText.endsWith("8")) {
                        particleBitmaps.add(redBitmap);
                    } else if (indexText.endsWith("9")) {
                        particleBitmaps.add(violetBitmap);
                    }
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inScaled = true;
                // RGB_565 uses two bytes per pixel instead of four, halving the background's
                // memory.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap tmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.gr, options);

                backgroundBitmap = Bitmap.createScaledBitmap(tmpBackground, screenWidth, screenHeight, false);

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        private void startSensor() {
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI);
        }

        public void stopSensor() {
            sensorManager.unregisterListener(this);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Each frame advances the physics to the estimated current time, draws every ball, then
         * calls invalidate so the next frame is drawn at once, keeping the animation running.
         */
        protected void onDraw(Canvas canvas) {

            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

            final ParticleSystem particleSystem = this.particleSystem;
            final long now = sensorTimestamp + (System.nanoTime() - frameTime);

            particleSystem.update(gravityX, gravityY, now);

            final float sx = xPixelsPerMeter;
            final float sy = yPixelsPerMeter;
            final float ox = offsetX;
            final float oy = offsetY;

            final int count = particleSystem.count();
            for (int i = 0; i < count; i++) {
                float x = ox + particleSystem.getX(i) * sx;
                // Physics y points up while screen y grows downward, so y is subtracted from the
                // center offset.
                float y = oy - particleSystem.getY(i) * sy;
                canvas.drawBitmap(particleBitmaps.get(i), x, y, null);
            }

            invalidate();
        }

        /**
         * to simulate the particle effect we need the orientation of the device
         */
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // Maps the accelerometer axes to screen axes for the current rotation, e.g. at 90
                // degrees screen x takes the negated sensor y.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        gravityX = event.values[0];
                        gravityY = event.values[1];
                        break;

                    case Surface.ROTATION_90:
                        gravityX = -event.values[1];
                        gravityY = event.values[0];
                        break;

                    case Surface.ROTATION_180:
                        gravityX = -event.values[0];
                        gravityY = -event.values[1];
                        break;

                    case Surface.ROTATION_270:
                        gravityX = event.values[1];
                        gravityY = -event.values[0];
                        break;
                }

                sensorTimestamp = event.timestamp;
                frameTime = System.nanoTime();
            }
        }

        /**
         * The offsets put physics origin at the view center; the limits are half the view size in
         * meters less one radius, e.g. 1080 px at 18898 px/m gives 0.5 × (0.0571 − 0.012) ≈ 0.0226
         * m.
         */
        protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
            offsetX = (w - ballBitmap.getWidth()) * 0.5f;
            offsetY = (h - ballBitmap.getHeight()) * 0.5f;
            xLimit = 0.5f * (w / xPixelsPerMeter - ballRadius);
            yLimit = 0.5f * (h / yPixelsPerMeter - ballRadius);
        }

        /**
         * Position, acceleration and previous position in meters, origin at the view center with y
         * pointing up.
         */
        class Particle {
            private float x;
            private float y;
            private float ax;
            private float ay;
            private float prevX;
            private float prevY;
            /**
             * Random damping in the range 0.1 to 0.3, so balls move at slightly different speeds
             * under the same tilt.
             */
            private float damping = 0.19999999f + ((float) Math.random() - 0.5f) * 0.2f;

            // Verlet step; the acceleration from this gravity is applied on the next step
            void step(float gx, float gy, float dt, float correction) {
                final float dt2 = dt * dt;
                // Damping is scaled by the ratio of this step to the last one, so uneven frame
                // times do not change the velocity carried over.
                final float dd = damping * correction;

                // New position is current position plus damped last move plus acceleration times
                // dt squared.
                float sx = x + dd * (x - prevX) + ax * dt2;
                float sy = y + dd * (y - prevY) + ay * dt2;
                prevX = x;
                prevY = y;
                x = sx;
                y = sy;
                // The acceleration opposes the sign of the tilt reading and takes effect on the
                // next call.
                ax = -gx * 1984.0f * 0.00050403224f;
                ay = -gy * 1984.0f * 0.00050403224f;
            }

            /**
             * Keeps the ball inside ±xLimit and ±yLimit, the view edges less the ball size.
             */
            void clampToBounds() {
                final float xLimit = ParticleView.this.xLimit;
                final float yLimit = ParticleView.this.yLimit;
                final float x = this.x;
                final float y = this.y;
                if (x > xLimit) {
                    this.x = xLimit;
                } else if (x < -xLimit) {
                    this.x = -xLimit;
                }
                if (y > yLimit) {
                    this.y = yLimit;
                } else if (y < -yLimit) {
                    this.y = -yLimit;
                }
            }
        }

        class ParticleSystem {
            /**
             * Every particle starts at the center (0, 0), so the first updates must separate
             * exactly overlapping balls.
             */
            private Particle[] particles = new Particle[particleCount];

            ParticleSystem() {
                for (int i = 0; i < particles.length; i++) {
                    particles[i] = new Particle();
                }
            }

            /**
             * After one integration step, up to 7 passes push overlapping pairs apart, stopping
             * early once a pass finds no overlap; each ball is clamped to the view after its pairs
             * are handled.
             */
            void update(float gx, float gy, long timestamp) {
                integrate(gx, gy, timestamp);

                boolean more = true;
                final int count = particles.length;

                for (int k = 0; k < 7 && more; k++) {
                    more = false;
                    for (int i = 0; i < count; i++) {
                        final Particle currentParticle = particles[i];
                        for (int j = i + 1; j < count; j++) {
                            final Particle p = particles[j];
                            float dx = p.x - currentParticle.x;
                            float dy = p.y - currentParticle.y;
                            float dd = dx * dx + dy * dy;

                            if (dd <= ballRadiusSquared) {
                                // A tiny random jitter keeps the distance from being zero when two
                                // balls sit on the same spot, which would divide by zero below.
                                dx += ((float) Math.random() - 0.5f) * 0.0001f;
                                dy += ((float) Math.random() - 0.5f) * 0.0001f;
                                dd = dx * dx + dy * dy;
                                final float d = (float) Math.sqrt(dd);
                                // Each ball moves by c times the offset, which widens the gap to
                                // exactly ballRadius, e.g. d = 0.008 gives c = 0.25 and a new
                                // distance of 1.5 × 0.008 = 0.012.
                                final float c = 0.5f * (ballRadius - d) / d;
                                currentParticle.x -= dx * c;
                                currentParticle.y -= dy * c;
                                p.x += dx * c;
                                p.y += dy * c;
                                more = true;
                            }
                        }
                        currentParticle.clampToBounds();
                    }
                }
            }

            /**
             * The first call only records the time and the second only records dt, so particles
             * move from the third call on; dt is converted from nanoseconds to seconds.
             */
            private void integrate(float gx, float gy, long timestamp) {
                if (lastTimestamp != 0) {
                    final float dt = 1e-9f * (timestamp - lastTimestamp);
                    if (lastDelta != 0) {
                        final float scaling = dt / lastDelta;
                        for (Particle p : particles) {
                            p.step(gx, gy, dt, scaling);
                        }
                    }
                    lastDelta = dt;
                }

                lastTimestamp = timestamp;
            }

            /**
             * Position in meters of particle i, which onDraw converts to pixels.
             */
            float getX(int i) {
                return particles[i].x;
            }

            int count() {
                return particles.length;
            }

            float getY(int i) {
                return particles[i].y;
            }
        }
    }

}
