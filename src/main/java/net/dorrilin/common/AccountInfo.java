/*
 * Shows one account's name, title and picture. It fetches the account with Api.AccountGet and
 * fills the views once the answer arrives. The loading bar stays up until either showAccount or
 * the error handler ends it. A missing "accountID" extra still sends a request, with id 0.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Screen showing one directory account, read from the server by the "accountID" extra: its
 * picture, name and title.
 */
public class AccountInfo extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        // Turned off again by showAccount on success, or by showError on failure.
        showLoading(true);

        Api.AccountGet(getIntent().getIntExtra("accountID", 0), new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // showError also hides the loading bar and puts this message in the layout's empty
                // view.
                showError(getString(R.string.unable_to_retrieve, "account information"));
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                showAccount(response);
            }
        });
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Account Info";
    }

    private void showAccount(JSONObject account) {
        showLoading(false);

        ((TextView) findViewById(android.R.id.text1)).setText(account.optString("name"));

        TextView title = (TextView) findViewById(android.R.id.text2);
        // validateString also rejects blank text and the literal text "null", so such a title
        // hides the whole line instead of showing it.
        if (PLUtil.validateString(account.optString("title"))) {
            title.setText(account.optString("title"));
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
        // The default image shows while the picture loads and whenever there is no URL.
        image.setDefaultImageResId(R.drawable.account_default);
        // A failed download falls back to the same default picture.
        image.setErrorImageResId(R.drawable.account_default);
        String thumbnail = account.optString("thumbnail");
        // A blank or "null" thumbnail is passed as a null URL, which leaves the default picture in
        // place.
        image.setImageUrl(PLUtil.validateString(thumbnail) ? thumbnail : null, NetworkUtil.getSharedImageLoader());
    }
}
