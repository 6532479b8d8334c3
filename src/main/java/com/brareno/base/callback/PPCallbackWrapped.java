/*
 * Adapts a callback of one result type to another by forwarding onPrepare, onComplete and onFail
 * to the wrapped original, each skipped when it is null.
 */
package com.brareno.base.callback;

import com.brareno.base.exception.PPException;

/**
 * <pre>
 *  클래스 설명 : 작업/통신 결과를 받기 위한 Class
 * </pre>
 * 
 */
public class PPCallbackWrapped<Original, Wrapped> extends PPCallback<Wrapped> {

	protected final PPCallback<Original> mOriginal;

	public PPCallbackWrapped(PPCallback<Original> callback) {
		super();
		mOriginal = callback;
	}

	@Override
	public void onPrepare() {
		if (mOriginal != null) {
			mOriginal.onPrepare();
		}
	}

	@Override
	public void onComplete() {
		if (mOriginal != null) {
			mOriginal.onComplete();
		}
	}

	/**
	 * The Wrapped result is dropped and the original receives null; subclasses can call
	 * onOriginalSuccess with a real value.
	 */
	@Override
	public void onSuccess(Wrapped result) {
		onOriginalSuccess(null);
	}

	public void onOriginalSuccess(Original result) {
		if (mOriginal != null) {
			mOriginal.onSuccess(result);
		}
	}

	@Override
	public void onFail(PPException e) {
		if (mOriginal != null) {
			mOriginal.onFail(e);
		}
	}

}
