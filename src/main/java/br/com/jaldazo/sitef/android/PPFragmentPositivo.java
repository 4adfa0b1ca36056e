/*
 * Adds three things to PPFragment. It records the screen rectangles of its thirteen keys after
 * every layout pass. It passes key presses and dismissal on to the callback so a pending message
 * wait ends early. It can keep the pinpad shown for a while before hiding it. The driver side gets
 * the rectangle list through the getter and sets the callback and the delay flag through the
 * package-private setters.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen pinpad of the Positivo devices. On the custom virtual pinpad the SDK reads the touches
 * itself, at the screen rectangles of the keypad buttons that getButtonsCoordList() hands it.
 */
public class PPFragmentPositivo extends PPFragment {

	/**
	 * Builds the fragment with the no-argument constructor and then hands activity, handler and
	 * accessibility flag to init before returning it.
	 */
	public static PPFragmentPositivo newInstance(Activity activity, PPMessageHandler ppMessageHandler, boolean visualAccessibility) {
		PPFragmentPositivo pp = new PPFragmentPositivo();
		pp.init(activity, ppMessageHandler, visualAccessibility);
		return pp;
	}

	// Keys 0 to 9, cancel, clear and confirm, in that order. The same list is filled again each
	// time the number keys are laid out, so it can be handed out before the pinpad is shown.
	private final List<Rect> buttonsCoordList = new ArrayList<>();
	private IPinpadCallbackImpl iPinpadCallbackImpl;
	private boolean sleepBeforeDismiss = false;

	List<Rect> getButtonsCoordList() {
		return buttonsCoordList;
	}

	void setIPinpadCallbackImpl(IPinpadCallbackImpl iPinpadCallbackImpl) {
		this.iPinpadCallbackImpl = iPinpadCallbackImpl;
	}

	void setSleepBeforeDismiss(boolean sleepBeforeDismiss) {
		this.sleepBeforeDismiss = sleepBeforeDismiss;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		final Button[] keys = {btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnCancel, btnClear, btnConfirm};
		// Runs after each layout pass. The list is cleared first so it never keeps stale or
		// duplicate rectangles, and it stays empty while getShowNumberKeys is false. For example,
		// a key at (100, 400) that is 120 by 80 gives Rect(100, 400, 220, 480). Readers on other
		// threads must lock the same list to avoid seeing it half filled.
		view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			synchronized (buttonsCoordList) {
				buttonsCoordList.clear();
				for (int i = 0; getShowNumberKeys() && i < keys.length; i++) {
					int[] xy = new int[2];
					keys[i].getLocationOnScreen(xy);
					buttonsCoordList.add(new Rect(xy[0], xy[1], xy[0] + keys[i].getWidth(), xy[1] + keys[i].getHeight()));
				}
			}
		});
		// A key press ends the callback's wait to show its last message.
		View.OnTouchListener keyPress = (v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) cancelWaitToDisplayMsg();
			// Returning false leaves the touch to the button, so its click still happens.
			return false;
		};
		for (Button b : keys) {
			if (b != null) b.setOnTouchListener(keyPress);
		}
		return view;
	}

	/**
	 * After a message the cardholder must read (setSleepBeforeDismiss), the pinpad stays 3 s before
	 * it goes.
	 */
	@Override
	public synchronized void hidePinpad() {
		// SystemClock.sleep blocks the calling thread for the full 3 s, and the method is
		// synchronized, so other synchronized calls on this fragment wait too. The flag is cleared
		// after one delay, and a hide while the pinpad is not visible leaves it set.
		if (sleepBeforeDismiss && isPinpadVisible()) {
			SystemClock.sleep(3000);
			sleepBeforeDismiss = false;
		}
		super.hidePinpad();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Ends the callback's wait however the dialog was dismissed, not only after a key press.
		cancelWaitToDisplayMsg();
	}

	private void cancelWaitToDisplayMsg() {
		if (iPinpadCallbackImpl != null) {
			iPinpadCallbackImpl.cancelWaitToDisplayMsg();
		}
	}
}
