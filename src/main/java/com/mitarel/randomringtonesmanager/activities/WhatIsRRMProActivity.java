/*
 * Shows a static screen explaining the pro upgrade, with a back-arrow action bar, no base layout
 * and no ad view; newIntent builds the intent that opens it.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;

public class WhatIsRRMProActivity extends BaseActivity {

	public static Intent newIntent(Context context) {
		return new Intent(context, WhatIsRRMProActivity.class);
	}

	/**
	 * Returns no ad view; getAdView delegates here, so overriding this method is how a subclass
	 * would add one.
	 */
	protected AdView createAdView() {
		return null;
	}

	@Override protected View getAdView() {
		return createAdView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whatisrrmpro);

		setTitle(getString(R.string.whyrrmpro_title));
	}

	@Override protected ActionBarType getActionBarType() {
		return ActionBarType.ARROW;
	}

	@Override protected boolean hasBaseLayout() {
		return false;
	}
}
