/*
 * Runs a two-step phone-number change inside a dialog. In the first step the user enters a phone
 * number, and the send button starts an auth-code request through the inherited task mechanism.
 * When that request succeeds, the dialog swaps to the code-entry panel and starts a one-second
 * countdown that rewrites the confirm button label. Confirming sends the code in its own request:
 * a result of 1 closes the dialog and passes the phone number to the caller, and any other result
 * shows a warning. Expiry, the back arrow and dismissal all stop the shared timer.
 */
package com.brareno.member.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.widget.PPEditItem;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PPProfilePhoneDialog extends PPTaskDialog<Boolean> {
	private static PPLogger logger = PPLoggerFactory.getLogger(PPProfilePhoneDialog.class);

	// 3분.
	private static final int EXPIRE_TIME = 180000;
	private static final long TIMER_INTERVAL = 1000;
	private LinearLayout llPhone;
	private LinearLayout llCode;
	private LinearLayout llCodeWarn;
	private TextView tvCodeGuide;
	private PPEditItem editPhone;
	private PPEditItem editCode;
	private Button btnSend;
	private Button btnConfirm;

    private final PPCallback<String> mCallback;

	public PPProfilePhoneDialog(Context context, PPCallback<String> callback) {
		super(context, callback);
        this.mCallback = callback;
	}

	@Override
	protected String getTitle() {
		return getContext().getString(R.string.pp_phone_change);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_dialog_phone;
	}

	@Override
	protected AsyncTask<?, ?, ?> getTask() {
		// ppCallback is created in the base onCreate, so this is only valid after the dialog has
		// been created.
		return PPAuthApi.requestPhoneAuthCode(editPhone.getEditValue(), ppCallback);
	}

	@Override
	protected void onCreateView() {
		llPhone = (LinearLayout) findViewById(R.id.pp_ll_phone);
		llCode = (LinearLayout) findViewById(R.id.pp_ll_code);
		llCodeWarn = (LinearLayout) findViewById(R.id.pp_ll_code_warn);
		tvCodeGuide = (TextView) findViewById(R.id.pp_tv_code_guide);
		editPhone = (PPEditItem) findViewById(R.id.pp_edit_phone);
		editCode = (PPEditItem) findViewById(R.id.pp_edit_code);
		editPhone.getEdit().setInputType(InputType.TYPE_CLASS_PHONE);
		editCode.getEdit().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Caps the code at six digits, while the confirm handler rejects fewer than three.
		editCode.getEdit().setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		// These listeners read btnSend and btnConfirm only when they fire, and by then the
		// assignments below have run.
		editPhone.getEdit().setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnSend.performClick();
					return true;
				}
				return false;
			}
		});
		editCode.getEdit().setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btnConfirm.performClick();
					return true;
				}
				return false;
			}
		});
		btnSend = (Button) findViewById(R.id.pp_btn_send);
		btnConfirm = (Button) findViewById(R.id.pp_btn_confirm);
		btnSend.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 인증 요청
		if (v.getId() == R.id.pp_btn_send) {
			// onTaskLoad ignores the click while an earlier request is still pending or running.
			if (editPhone.getEditValue().length() >= 3) {
				onTaskLoad();
			}

		// 인증 확인.
		} else if (v.getId() == R.id.pp_btn_confirm) {
			if (editCode.getEditValue().length() >= 3) {
				// Confirmation uses its own one-off callback dialog instead of ppCallback, so a
				// result here never reaches this class's onSuccess(Boolean).
				PPCallbackDialog<Integer> callback = new PPCallbackDialog<Integer>(PPProfilePhoneDialog.this.getContext(), null) {
					@Override
					public void onSuccess(Integer result) {
						if (result != 1) {
							llCodeWarn.setVisibility(View.VISIBLE);
						} else {
							// dismiss() calls the caller's onComplete before onSuccess below
							// delivers the number.
							PPProfilePhoneDialog.this.dismiss();
                            PPProfilePhoneDialog.this.mCallback.onSuccess(editPhone.getEditValue());
						}
					}

					@Override
					public void onFail(PPException e) {
						PPMemberError.showErrorDialog(PPProfilePhoneDialog.this.getContext(), e);
					};
				};
				callback.setTask(PPAuthApi.requestPhoneAuthCodeConfirm(editCode.getEditValue(), callback));
			}
			// 다이얼로그 종료.
		} else {
			super.onClick(v);
		}
	}

	private void backPhoneNumber() {
		mBarTitle.setTitle(getContext().getString(R.string.pp_phone_change));
		// Clearing the listener stops the back arrow from re-entering this method once the phone
		// step is showing.
		mBarTitle.setPrevImageListener(null);
		llPhone.setVisibility(View.VISIBLE);
		llCode.setVisibility(View.GONE);
		stopTimer();
	}

	private Timer timer;
	private TimerTask timerTask;
	private long expireTime;

	private void setExportTime() {
		// Cancels any earlier countdown, so re-sending the code restarts from three minutes
		// instead of running two timers.
		stopTimer();
		expireTime = EXPIRE_TIME;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's background thread, so a UI thread is needed;
				// without an Activity the countdown stops on its first tick.
				if (!(mContext instanceof Activity)) {
					stopTimer();
				} else {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            expireTime -= TIMER_INTERVAL;
							// 만료 체크.
							if (expireTime < 0) {
								backPhoneNumber();
							} else {
								String textStr = mContext.getString(R.string.pp_btn_confirm);
                                // For example, 179000 gives 179000/60000 = 2 minutes and
                                // 179000/1000%60 = 59 seconds, which displays as "2:59".
                                textStr += " (" + String.format(Locale.ENGLISH, "%d:%02d", expireTime / 60000, expireTime / 1000 % 60) + ")";
                                btnConfirm.setText(textStr);
							}
						}
					});
				}
			}
		};

		timer = new Timer();
		// A delay of 0 makes the first decrement and label update run immediately.
		timer.scheduleAtFixedRate(timerTask, 0, TIMER_INTERVAL);
	}

	private void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	protected void onSuccess(Boolean result) {
		llPhone.setVisibility(View.GONE);
		mBarTitle.setTitle(getContext().getString(R.string.pp_phone_auth_code_insert));
		mBarTitle.setPrevImageListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backPhoneNumber();
			}
		});
		tvCodeGuide.setText(mContext.getString(R.string.pp_phone_auth_code_guide, editPhone.getEditValue()));
		editCode.getEdit().setText("");
		llCodeWarn.setVisibility(View.GONE);
		llCode.setVisibility(View.VISIBLE);
		editCode.getEdit().requestFocus();
		// Resets the label left over from a previous countdown before the new timer overwrites it.
		btnConfirm.setText(R.string.pp_btn_confirm);
		setExportTime();
	}

	@Override
	protected void onFail(PPException e) {
		PPMemberError.showErrorDialog(getContext(), e);
	}

	@Override
	public void dismiss() {
		// Stopping the timer first keeps the countdown from touching views after the dialog is
		// gone.
		stopTimer();
		super.dismiss();
	}
}
