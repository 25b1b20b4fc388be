// Stand-in for the support library's FragmentActivity: an Activity that hosts fragments in containers.
package android.support.v4.app;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Added fragments are created when the activity starts (or at once when it already has), and get
 * the options menu and pause/resume of the activity.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        mFragments.dispatchPause();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    /** The activity's own handling comes first, then each fragment until one takes the item. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item) || mFragments.dispatchOptionsItemSelected(item);
    }
}
