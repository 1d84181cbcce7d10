/*
 * Shows a dialog at launch that asks for a numeric range and optional jolly settings. With valid
 * input it starts MainActivity with them as extras and finishes. onCreate builds the dialog,
 * starts an interstitial ad load and wires text watchers that enable OK only while the needed
 * fields are filled. OK and the keyboard's done, next or search action all call validateAndStart.
 * That method parses the fields, flags errors on the offending input and hands valid values to
 * launchMain. Cancel ends the whole process.
 */
package com.priraren.estrattore;

import a.a.a.a.c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashScreen extends Activity {
	/**
	 * Shared with the listeners so they can reach the positive button.
	 */
	private AlertDialog dialog;
	private TextInputEditText numberTo;
	private TextInputEditText jollyField;
	/**
	 * Checked means the jolly field holds a count; unchecked means it holds a list of numbers.
	 * Both validateAndStart and launchMain read it.
	 */
	private AppCompatRadioButton genAutoRadio;
	private InterstitialAd interstitialAd;
	/**
	 * Fallback for text that doesn't parse as an int, and the character limit of the jolly field
	 * in list mode.
	 */
	final int maxNumber = 99999;

	//annuncio
	private Runnable adRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Builds the interstitial, attaches its listener and starts loading; onCreate runs
			// this after the ads library is initialised.
			interstitialAd = new InterstitialAd(SplashScreen.this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			interstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					//errore di caricamento
				}

				@Override
				public void a()
				{
					//annuncio caricato
					interstitialAd.a();
				}
			});

			AdRequest adRequest = new AdRequest.Builder()
					.a();

			interstitialAd.loadAd(adRequest);

		}
	};

	private Spanned formatHtml(String htmlSpanned) {
		Spanned result;

		// API 24 and later take the mode flag; older releases only have the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(htmlSpanned, Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			result = Html.fromHtml(htmlSpanned);
		}

		return result;
	}

	/**
	 * Packs the range and jolly values into extras for MainActivity, starts it and finishes this
	 * activity so back doesn't return here. The radio button alone picks NUM_JOLLY or
	 * MANUAL_JOLLY, so without a jolly MainActivity still gets NUM_JOLLY 0 or an empty
	 * MANUAL_JOLLY.
	 */
	private void launchMain(int firstNum, int lastNum, int jollyCount, String manualJolly, String jollyName) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// Inclusive range size and offset of the first number: from 5 to 20 gives 16 and 4, from 1
		// to 10 gives 10 and 0.
		intent.putExtra("NUM_PARTICLES", lastNum - firstNum + 1);
		intent.putExtra("NUM_ADD_PARTICLES", firstNum - 1);
		// aggiungo il numero Jolly?
		if (genAutoRadio.isChecked())
			intent.putExtra("NUM_JOLLY", jollyCount);
		else
			intent.putExtra("MANUAL_JOLLY", manualJolly);
		// nome del jolly
		intent.putExtra("NAME_JOLLY", jollyName.trim());
		startActivity(intent);
		// The fade applies only when set right after startActivity.
		overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
		finish();
	}

	/**
	 * Empty or non-numeric range text becomes maxNumber, so an empty From (99999) with To 10 fails
	 * the order check and flags To, and two empty fields are equal and fail too. To must be
	 * strictly greater than From. After that, missing required fields make the call return without
	 * starting anything or showing an error.
	 */
	private void validateAndStart(String fromText, String toText, boolean addJolly, String jollyNum, String jollyName) {
		int firstNum;
		try {
			firstNum = Integer.parseInt(fromText);
		} catch (NumberFormatException e) {
			firstNum = maxNumber;
		}

		int lastNum;
		try {
			lastNum = Integer.parseInt(toText);
		} catch (NumberFormatException e) {
			lastNum = maxNumber;
		}

		if (lastNum <= firstNum) {
			if (numberTo != null) {
				numberTo.setError(getString(R.string.numbers_error));
				numberTo.requestFocus();
			}
		} else {
			if (addJolly) {
				if (genAutoRadio.isChecked()) {
					// All four fields must be filled; otherwise the click is ignored.
					if (fromText.length() > 0 && toText.length() > 0 && jollyNum.length() > 0 && jollyName.length() > 0) {
						int jollyNumInt;
						try {
							jollyNumInt = Integer.parseInt(jollyNum);
						} catch (NumberFormatException e) {
							jollyNumInt = maxNumber;
						}
						// controllo che il numero del Jolly non sia > del numero dei particolari
						if (jollyNumInt > lastNum - firstNum + 1) {
							// For From 1 and To 10 the range holds 10 numbers, so a count of 11 is
							// rejected and 10 is accepted.
							jollyField.setError(getString(R.string.jolly_error));
							jollyField.requestFocus();
						} else {
							launchMain(firstNum, lastNum, jollyNumInt, "", jollyName);
						}
					}
				} else if (fromText.length() > 0 && toText.length() > 0 && jollyName.length() > 0) {
					// As in auto mode, an empty range field or name starts nothing.
					// individuo tutti i potenziali separatori possibili
					jollyNum = jollyNum.replace(".", " ").replace(",", " ").replace(";", " ").trim();
					// tolgo tutti gli spazi multipli
					while (jollyNum.contains("  "))
						jollyNum = jollyNum.replace("  ", " ");

					// Example: "3, 7;;9" becomes "3  7  9" after the replacements, "3 7 9" after
					// collapsing, and splits into three entries.
					String[] jollyNumbers = jollyNum.split(" ");
					// Starts from the entry count and subtracts each entry that doesn't parse; an
					// empty field splits into one empty entry, so it counts 0.
					int validCount = jollyNumbers.length;

					// calcola quanti numeri Jolly validi inseriti
					for (String s : jollyNumbers) {
						try {
							Integer.valueOf(s.trim());
						} catch (NumberFormatException e) {
							validCount -= 1;
						}
					}

					// Only the number of entries is compared with the range size; their values
					// aren't checked against From and To.
					if (validCount > lastNum - firstNum + 1) {
						jollyField.setError(getString(R.string.jolly_error));
						jollyField.requestFocus();
					} else {
						// The normalised space-separated list, not the raw text, is passed on.
						launchMain(firstNum, lastNum, 0, jollyNum, jollyName);
					}
				}
			} else {
				if (fromText.length() > 0 && toText.length() > 0)
					launchMain(firstNum, lastNum, 0, "", "");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c.a(this, new com.a.a.a_2(), new com.a.a.a.a_2());
		setContentView(R.layout.splash);
		MobileAds.a(this,"ca-app-pub-0000000000000000~0000000000");
		// runOnUiThread runs the ad load at once, since onCreate is already on the UI thread.
		runOnUiThread(adRunnable);


		// Inflate the dialog layout for UI
		View dialogView = View.inflate(this, R.layout.edit_particles, null);

		// inizializzo varie componenti I
		final TextInputEditText numberFrom = dialogView.findViewById(R.id.num_from);
		numberFrom.setText("1");
		numberTo = dialogView.findViewById(R.id.num_to);
		final CheckBox addJolly = dialogView.findViewById(R.id.addJolly);
		final LinearLayout jollyLayout = dialogView.findViewById(R.id.jolly_layout);
		genAutoRadio = dialogView.findViewById(R.id.gen_auto);
		final TextInputLayout jollyDesign = dialogView.findViewById(R.id.jolly_design);
		jollyField = dialogView.findViewById(R.id.jolly);
		final TextInputEditText jollyName = dialogView.findViewById(R.id.jolly_name);
		jollyName.setText(getString(R.string.jolly_default));

		// Switching mode clears the field and swaps its hint, allowed characters and length limit.
		// Count mode takes up to five digits. List mode takes digits plus space, dot, comma and
		// semicolon, up to maxNumber characters.
		genAutoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton checkButton, boolean genAuto) {
				jollyField.setText("");
				jollyField.setInputType(InputType.TYPE_CLASS_NUMBER);
				if (genAuto) {
					// cambio l'hint
					jollyDesign.setHint(getString(R.string.jolly));
					jollyField.setInputType(InputType.TYPE_CLASS_NUMBER);
					jollyField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
					// consento un massimo di cinque digit
					jollyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
				} else {
					jollyDesign.setHint(getString(R.string.jolly_number));
					jollyField.setInputType(InputType.TYPE_CLASS_PHONE);
					jollyField.setKeyListener(DigitsKeyListener.getInstance("0123456789 .,;"));
					// consento che sia lungo quanto <maxNumber>
					jollyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxNumber)});
				}
			}});

		// Puts the cursor after the default name.
		jollyName.setSelection(jollyName.getText().length());

		// Checking shows the jolly inputs and disables OK if either is empty, a name of spaces
		// counting as empty. Unchecking hides them and enables OK when both range fields hold
		// text. Other cases leave the button as it was.
		addJolly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					// se uno dei due campi è vuoto
					if (jollyField.getText().toString().length() < 1 || jollyName.getText().toString().trim().length() < 1)
						 //  il pulsante  resta disattivato
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					// il prompt compare
					jollyLayout.setVisibility(View.VISIBLE);
				} else {
					// i campi principali sono pieni?
					if (numberFrom.getText().toString().length() > 0 && numberTo.getText().toString().length() > 0)
						// il tasto entra viene esaltato
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					// il prompt scompare
					jollyLayout.setVisibility(View.GONE);
				}
			}
		});

		//  :: DIALOG ::
		// Creo il dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
		// Not cancelable, so back and outside taps don't close it; only OK or Cancel leaves.
		builder.setCancelable(false)
				.setTitle(formatHtml("<font color='#FF4081'>" + getString(R.string.numbers) + "</font>"))
				.setIcon(R.drawable.edit)
				.setView(dialogView)
				.setPositiveButton(getString(android.R.string.ok), null)
				.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {public void onClick(final DialogInterface dialog, final int id) {
					// cancella il dialogo
					dialog.cancel();
					// After cancelling, the whole process ends rather than just this activity.
					System.exit(0);
				}});

		dialog = builder.create();

		// imposto il comportamento dell'OK button
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// OK gets its click handler only once the dialog is shown. Replacing the button's
				// own listener keeps the dialog open when validation fails, which a listener
				// passed to setPositiveButton would not.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View view){
						// validazione dei campi
						validateAndStart(numberFrom.getText().toString(), numberTo.getText().toString(), addJolly.isChecked(), jollyField.getText().toString(), jollyName.getText().toString());
					}});
			}});

		//mostro il dialog
		dialog.show();

		// Focus starts in To since From is prefilled with 1. Everything below runs after show(),
		// so the watchers and the setText calls that fire them reach a dialog whose buttons are in
		// place.
		numberTo.requestFocus();
		// blocco i pulsanti fino a quand li campi non saranno compilati
		numberFrom.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override public void afterTextChanged(Editable editable) {
				// OK is disabled when either range field is empty. Otherwise it is enabled, except
				// that with addJolly checked it also needs a jolly value and a non-blank name, and
				// if those are missing the button is left unchanged.
				if (TextUtils.isEmpty(editable) || TextUtils.isEmpty(numberTo.getText())) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (addJolly.isChecked()) {
						if (jollyField.getText().toString().length() > 0 && jollyName.getText().toString().trim().length() > 0)
							// il tasto entra viene esaltato
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			}});

		numberTo.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override public void afterTextChanged(Editable editable) {
				// Same rule as the From watcher, with the roles of the two fields swapped.
				if (TextUtils.isEmpty(editable) || TextUtils.isEmpty(numberFrom.getText())) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					if (addJolly.isChecked()) {
						if (jollyField.getText().toString().length() > 0 && jollyName.getText().toString().trim().length() > 0)
							// il tasto entra viene esaltato
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					} else {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			}});

		// macro per richiamare la funzione validateAndStart
		numberFrom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean ret = false;
				// Done, next and search all validate and consume the action; any other action
				// returns false for default handling.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					// validazione dei campi
					validateAndStart(view.getText().toString(), numberTo.getText().toString(), addJolly.isChecked(), jollyField.getText().toString(), jollyName.getText().toString());
					ret = true;
				}
				return ret;
			}
		});

		// Works like From. After this listener, From is set to 1 again and To cleared. That fires
		// both watchers and leaves OK disabled until To is typed.
		numberTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean ret = false;
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					// validazione dei campi
					validateAndStart(numberFrom.getText().toString(), view.getText().toString(), addJolly.isChecked(), jollyField.getText().toString(), jollyName.getText().toString());
					ret = true;
				}
				return ret;
			}
		});
		
		// metto 1 nel campo
		numberFrom.setText("1");
		//pulisco l'altro campo
		numberTo.setText("");

		// Requires all four fields, with a non-blank name, before enabling OK; an empty jolly
		// field disables it. The setText("") after the next listener fires this watcher once,
		// disabling OK.
		jollyField.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override public void afterTextChanged(Editable editable) {
				if (TextUtils.isEmpty(editable))
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
				if (numberFrom.getText().toString().length() > 0 && numberTo.getText().toString().length() > 0 && jollyField.getText().toString().length() > 0 && jollyName.getText().toString().trim().length() > 0)
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}});

		jollyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean ret = false;
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					// validazione dei campi
					validateAndStart(numberFrom.getText().toString(), numberTo.getText().toString(), addJolly.isChecked(), view.getText().toString(), jollyName.getText().toString());
					ret = true;
				}
				return ret;
			}
		});
		
		// svuoto il campo
		jollyField.setText("");
		
		jollyName.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Whitespace-only names count as empty and disable OK.
				if (TextUtils.isEmpty(editable) || jollyName.getText().toString().trim().length() < 1)
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
				if (numberFrom.getText().toString().length() > 0 && numberTo.getText().toString().length() > 0 && jollyField.getText().toString().length() > 0 && jollyName.getText().toString().trim().length() > 0)
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}});

		jollyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean ret = false;
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					// validazione dei campi
					validateAndStart(numberFrom.getText().toString(), numberTo.getText().toString(), addJolly.isChecked(), jollyField.getText().toString(), view.getText().toString());
					ret = true;
				}
				return ret;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing a showing dialog before the activity goes avoids leaking its window.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		super.onDestroy();
	}

}
