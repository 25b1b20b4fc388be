// Stand-in for the support library's Fragment: the members WebViewFragment uses, driven by FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of a FragmentActivity's screen. Its host calls onCreate and onCreateView when the
 * fragment is added, and passes the options menu (to a fragment that has one) and pause/resume
 * through.
 */
public class Fragment {
    FragmentActivity mActivity;
    boolean mHasMenu;
    private Bundle mArguments;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    /** The hosting activity; null until the fragment is added. */
    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public final String getString(int resId, Object... formatArgs) {
        // Before the fragment is added this throws NullPointerException; the library throws
        // IllegalStateException there.
        return mActivity.getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    /** Only a fragment that has asked for it gets onCreateOptionsMenu. */
    public void setHasOptionsMenu(boolean hasMenu) {
        mHasMenu = hasMenu;
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The view to put in the container, or null for none. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
