/*
 * Connects an on-screen digit pad to one text box. The constructor looks up ten digit buttons and
 * a backspace image by id in the activity. It gives each one a click listener that passes a fixed
 * key code to pressKey, which delivers that key to the text box. The manager must be built after
 * the activity's content view holding these ids has been set. Otherwise findViewById returns null
 * and the first setOnClickListener call throws a NullPointerException.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alroza.toonhive.R;

public class DigitInputManager {
	/**
	 * These fields belong to each manager, so every instance keeps the views and text box of the
	 * activity it was built for.
	 */
	Button Num1, Num2, Num3, Num4, Num5, Num6, Num7, Num8, Num9, Num0;
	ImageView digitBackspace;
	EditText indexInputTextBox;

	public DigitInputManager(Activity activity, EditText indexInputTextBox) {
		this.indexInputTextBox = indexInputTextBox;

		// The casts assume the digit ids are Buttons and the backspace id is an ImageView, so a
		// layout that uses other widget types for these ids fails here with a ClassCastException.
		Num1 = (Button) activity.findViewById(R.id.digit_1);
		Num2 = (Button) activity.findViewById(R.id.digit_2);
		Num3 = (Button) activity.findViewById(R.id.digit_3);
		Num4 = (Button) activity.findViewById(R.id.digit_4);
		Num5 = (Button) activity.findViewById(R.id.digit_5);
		Num6 = (Button) activity.findViewById(R.id.digit_6);
		Num7 = (Button) activity.findViewById(R.id.digit_7);
		Num8 = (Button) activity.findViewById(R.id.digit_8);
		Num9 = (Button) activity.findViewById(R.id.digit_9);
		Num0 = (Button) activity.findViewById(R.id.digit_0);
		digitBackspace = (ImageView) activity.findViewById(R.id.digit_backspace);

		// The listeners differ only in their key code: digit_1 sends KEYCODE_1 and so on, through
		// digit_0, which sends KEYCODE_0.
		Num1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_1);
			}
		});

		Num2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_2);
			}
		});

		Num3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_3);
			}
		});

		Num4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_4);
			}
		});

		Num5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_5);
			}
		});

		Num6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_6);
			}
		});

		Num7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_7);
			}
		});

		Num8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_8);
			}
		});

		Num9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_9);
			}
		});

		Num0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_0);
			}
		});

		// Backspace sends KEYCODE_DEL, which the text box treats like the delete key on a hardware
		// keyboard.
		digitBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pressKey(KeyEvent.KEYCODE_DEL);
			}
		});
	}

	/**
	 * Only a key-down event is sent; no matching key-up follows. The key goes to the text box
	 * that was passed to this manager's constructor.
	 */
	private void pressKey(int keycode) {
		// onKeyDown is called directly on the text box instead of being dispatched through the
		// window, so the key is applied without going through the usual key dispatch path.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
		indexInputTextBox.onKeyDown(keycode, event);
	}
}
