/*
 * Robolectric tests of the range dialog that the launcher activity shows at start. launch starts
 * the activity named by the manifest's launch intent and keeps its dialog. The helpers fill in the
 * from and to fields and the jolly options, then press OK or an editor action. Each test checks
 * either the OK button's enabled state, the error set on a field, or the extras of the
 * MainActivity intent that is started.
 */
package com.priraren.estrattore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private Activity splash;
    private AlertDialog dialog;

    /** Starts the manifest's launcher activity as the home screen does. */
    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is found through the manifest, so the test opens whatever activity
        // the home screen would open.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        splash = Robolectric.buildActivity(type, launcher).setup().get();
        // Idling lets the dialog, posted during start, appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText field(int id) {
        return dialog.findViewById(id);
    }

    private Button ok() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void range(String from, String to) {
        field(R.id.num_from).setText(from);
        field(R.id.num_to).setText(to);
    }

    private void addJolly(String jolly) {
        ((CheckBox) dialog.findViewById(R.id.addJolly)).setChecked(true);
        field(R.id.jolly).setText(jolly);
    }

    private void chooseManual() {
        // The automatic and manual choices share one RadioGroup; child 1 is taken here as the
        // manual choice.
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.gen_auto).getParent();
        group.getChildAt(1).performClick();
    }

    private Intent started() {
        return shadowOf(splash).getNextStartedActivity();
    }

    private void assertRefused(int fieldId, int error) {
        ok().performClick();
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(splash.getString(error), String.valueOf(field(fieldId).getError()));
        assertTrue(dialog.isShowing());
        // A refusal starts no activity.
        assertNull(started());
    }

    @Test
    public void rangeDialogStartsMainWithCountAndOffset() {
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(splash.getString(R.string.numbers),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("1", field(R.id.num_from).getText().toString());
        // The to field starts empty, so OK stays disabled.
        assertFalse(ok().isEnabled());

        range("11", "100");
        assertTrue(ok().isEnabled());
        ok().performClick();

        Intent intent = started();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Worked example: 11..100 gives 100 − 11 + 1 = 90 numbers and an offset of 11 − 1 = 10.
        assertEquals(90, intent.getIntExtra("NUM_PARTICLES", -1));
        assertEquals(10, intent.getIntExtra("NUM_ADD_PARTICLES", -1));
        // The dialog's activity finishes once MainActivity is started.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void imeActionsSubmitLikeOk() {
        range("5", "20");
        // GO on the to field starts nothing.
        field(R.id.num_to).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNull(started());
        field(R.id.num_from).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // NEXT on the from field submits: 20 − 5 + 1 = 16 numbers.
        assertEquals(16, started().getIntExtra("NUM_PARTICLES", -1));
    }

    @Test
    public void rangeThatDoesNotGrowIsRefusedOnTo() {
        range("7", "7");
        // A range whose end does not exceed its start is refused, with the error shown on the to
        // field.
        assertRefused(R.id.num_to, R.string.numbers_error);
        field(R.id.num_from).setText("");
        // An empty from field disables OK.
        assertFalse(ok().isEnabled());
    }

    @Test
    public void automaticJollySendsCountAndName() {
        range("1", "90");
        ((CheckBox) dialog.findViewById(R.id.addJolly)).setChecked(true);
        // Ticking the checkbox shows the jolly fields, and OK waits for a jolly count.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.jolly_layout).getVisibility());
        assertFalse(ok().isEnabled());
        field(R.id.jolly).setText("3");
        assertTrue(ok().isEnabled());
        ok().performClick();

        Intent intent = started();
        assertEquals(3, intent.getIntExtra("NUM_JOLLY", -1));
        // When no name is typed, the default jolly name is sent.
        assertEquals(splash.getString(R.string.jolly_default), intent.getStringExtra("NAME_JOLLY"));
    }

    @Test
    public void jollyOkFollowsNameAndFields() {
        range("1", "90");
        addJolly("3");
        // A name made only of spaces counts as empty and disables OK.
        field(R.id.jolly_name).setText("   ");
        assertFalse(ok().isEnabled());
        field(R.id.jolly_name).setText("Star");
        assertTrue(ok().isEnabled());
        field(R.id.jolly).setText("");
        assertFalse(ok().isEnabled());
        ((CheckBox) dialog.findViewById(R.id.addJolly)).setChecked(false);
        // Unticking jolly makes the empty count irrelevant again, enables OK and hides the fields.
        assertTrue(ok().isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.jolly_layout).getVisibility());
    }

    @Test
    public void moreAutomaticJollyThanNumbersIsRefused() {
        range("1", "10");
        addJolly("11");
        // Eleven automatic jolly balls among ten numbers are refused on the jolly field.
        assertRefused(R.id.jolly, R.string.jolly_error);
    }

    @Test
    public void manualJollySendsTheListInOneSeparator() {
        range("11", "");
        ((CheckBox) dialog.findViewById(R.id.addJolly)).setChecked(true);
        chooseManual();
        // In manual mode the jolly field asks for numbers instead of a count.
        assertEquals(splash.getString(R.string.jolly_number),
                ((TextInputLayout) dialog.findViewById(R.id.jolly_design)).getHint().toString());
        field(R.id.jolly).setText("15, 95;;40.");
        // Submitting from the keyboard with the end still empty starts nothing.
        field(R.id.jolly).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(started());
        field(R.id.num_to).setText("100");
        ok().performClick();

        Intent intent = started();
        // Commas, semicolons, a trailing dot and repeated separators all come out as single
        // spaces.
        assertEquals("15 95 40", intent.getStringExtra("MANUAL_JOLLY"));
        // Manual mode sends no automatic jolly count.
        assertEquals(0, intent.getIntExtra("NUM_JOLLY", 0));
    }

    @Test
    public void moreManualJollyThanNumbersIsRefused() {
        range("1", "2");
        ((CheckBox) dialog.findViewById(R.id.addJolly)).setChecked(true);
        chooseManual();
        field(R.id.jolly).setText("1 2 x 3");
        // The list "1 2 x 3" in the range 1..2 is refused on the jolly field.
        assertRefused(R.id.jolly, R.string.jolly_error);
    }
}
