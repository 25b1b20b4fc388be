/*
 * Splash and about screen whose layout, website link and terms link depend on the current market
 * setting. load picks all three by market and sets the content view, so it runs at creation and
 * again whenever the market changes. The public View methods are click handlers: they log an
 * analytics event and open the chosen link with an ACTION_VIEW intent.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class PLInfo extends PLActivity {
    private String url;
    private String termsUrl;

    /**
     * In developer mode, a tap on the background cycles through the markets.
     */
    public void backgroundClicked(View view) {
        if (PLUtil.isDeveloperMode()) {
            changeMarket();
        }
    }

    private static List<String> markets = PLUtil.newArrayList("K12", "GOVERNMENT", "ASSOCIATION", "PARLANT");

    private void changeMarket() {
        // Moves to the next market and wraps from the last to the first. An unknown market has
        // index -1 and so becomes the first, K12.
        SettingsManager.setString(Setting.Market, markets.get((markets.indexOf(PLUtil.getMarket()) + 1) % markets.size()));
        load();
    }

    @SuppressWarnings("unused")
    public void dismissSplash(View v){
        finish();
    }

    private void load() {
        int layout = R.layout.splash_parentlink;
        // Only the K12 branch, which also handles any unknown market, replaces this default terms
        // link.
        termsUrl = "http://www.brightlane.example/terms";
        switch (PLUtil.getMarket()) {
            case "K12":
            default:
                url = "http://www.stonebridge.example/k12/index.aspx";
                termsUrl = "http://www.stonebridge.example/Footer/Terms-of-Use.aspx";
                break;
            case "GOVERNMENT":
                layout = R.layout.splash_cloudspeaker;
                url = "http://tallpine.example";
                break;
            case "ASSOCIATION":
                layout = R.layout.splash_ms;
                url = "http://rivermeadow.example";
                break;
            case "PARLANT":
                layout = R.layout.splash_parlant;
                url = "http://brightlane.example";
                break;
        }
        setContentView(layout);
        // Every market layout must contain a view with this ID, because it is used without a null
        // check.
        TextView v = (TextView)findViewById(R.id.version);
        v.setText(PLUtil.getFormattedVersionString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    @SuppressWarnings("unused")
    public void viewTermsAndConditions(View v) {
        PLLog.debug("View Terms of Service");
        PLUtil.analyticsTrackEvent(this, "View terms and conditions");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)));
    }

    @SuppressWarnings("unused")
    public void visitParentlink(View v) {
        PLLog.debug("View Website: " + url);
        PLUtil.analyticsTrackEvent(this, "View website");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Powered by";
    }
}
