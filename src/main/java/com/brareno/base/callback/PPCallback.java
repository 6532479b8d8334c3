package com.brareno.base.callback;

import com.brareno.base.exception.PPException;

/**
 * 작업 진행 상황을 받아볼 수 있는 콜백 상위 클래스
 */
public class PPCallback<T> {

	/**
	 * Optional next callback in a chain. Each hook forwards to it, so overriders call super to
	 * keep forwarding; with none set, the hooks do nothing.
	 */
	protected PPCallback<T> mCallback;

	public PPCallback() {

	}

	public PPCallback(PPCallback<T> callback) {
		mCallback = callback;
	}

	/**
	 * 작업이 진행되기 전 호출된다.
	 */
	public void onPrepare() {
		if (mCallback != null)
			mCallback.onPrepare();
	}

	/**
	 * 작업이 완료되었을때 불려진다.
	 */
	public void onComplete() {
		if (mCallback != null)
			mCallback.onComplete();
	}

	/**
	 * 작업이 성공되었을때 호출된다.
	 */
	public void onSuccess(T result) {
		if (mCallback != null)
			mCallback.onSuccess(result);
	}

	/**
	 * 작업이 실패했을때 불려진다.
	 */
	public void onFail(PPException e) {
		if (mCallback != null)
			mCallback.onFail(e);
	}
}
