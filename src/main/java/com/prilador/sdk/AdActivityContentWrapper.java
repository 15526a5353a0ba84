/*
 * Abstract content for InterstitialAdActivity. The activity builds the view with createView and
 * places it with createLayoutParams; when destroyed, it calls onHide and then release.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** What InterstitialAdActivity shows, and what it tells when it closes. */
public abstract class AdActivityContentWrapper {
	/**
	 * Called once from the activity's onCreate; a view that already has a parent is detached there
	 * before it is added.
	 */
	public abstract View createView(Activity activity);

	/** Full screen unless a subclass sizes the view. */
	public ViewGroup.LayoutParams createLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Called once the activity is gone. */
	public void onHide() {
	}

	/**
	 * Called after onHide when the activity is destroyed.
	 */
	public abstract void release();
}
