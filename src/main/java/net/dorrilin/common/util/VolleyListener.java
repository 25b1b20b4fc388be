package net.dorrilin.common.util;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Listener for one API request, both for its answer and its error. Screens subclass it and call
 * through super; the pre*Extra hooks run before either callback (see ApiRequest).
 */
public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    /**
     * Called with the answer before onResponse.
     */
    public Response.Listener<T> preResponseExtra;
    /**
     * Called with the error before onErrorResponse.
     */
    public Response.ErrorListener preErrorExtra;
    /**
     * The screen that made the call, or null; kept for subclasses.
     */
    protected Activity activity;
    /**
     * The request this listener answers for; null until setRequest.
     */
    protected Request<T> request;

    /**
     * For calls with no screen; activity stays null.
     */
    public VolleyListener() {
    }

    public VolleyListener(Activity activity) {
        this.activity = activity;
    }

    public void setRequest(Request<T> request) {
        this.request = request;
    }

    /**
     * Both callbacks do nothing by default, so subclasses override only the one they need and
     * calling super costs nothing.
     */
    @Override
    public void onResponse(T response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
