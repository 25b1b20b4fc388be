package net.dorrilin.common;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.FontUtil;

/**
 * Default home screen. Applications should derive from
 * this to extend the home screen.
 */
public class HomeScreenBase extends PLActivity {
	protected TextView noInternetWarning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The home screen should not have a 'home button'.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		
		setContentView(R.layout.home_screen_base);

		noInternetWarning = (TextView) findViewById(R.id.no_internet);
		noInternetWarning.setTypeface(FontUtil.actionbarTitleFont());

		// Outside the K12 market, the default info image is replaced.
		if (!PLUtil.isK12Market())
			((ImageView) findViewById(R.id.pl_info)).setImageResource(R.drawable.mcs_info);
	}

	@Override
	protected void onStart() {
		super.onStart();

		setTitle(PLUtil.getOrgName());

		FirebaseMessageServiceBase.setupPushNotifications(this);

		// Re-checked on every start, so the warning reflects connectivity each time the screen
		// returns.
		noInternetWarning.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens up the info Activity when clicked.
     */
	public void showParentlinkInfo(View view) {
		startActivity(new Intent(this, PLInfo.class));
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Home";
	}	
}
