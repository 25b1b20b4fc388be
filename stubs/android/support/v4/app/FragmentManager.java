// Stand-in for the support library's FragmentManager: adds fragments to a FragmentActivity and passes its events on.
package android.support.v4.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<Integer> mPendingIds = new ArrayList<>();
    private final List<Fragment> mPending = new ArrayList<>();
    private boolean mStarted;
    private boolean mResumed;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Before the activity has started the fragment waits for onStart, as its container may not exist yet. */
    void add(int containerViewId, Fragment fragment) {
        if (mStarted) {
            attach(containerViewId, fragment);
        } else {
            mPendingIds.add(containerViewId);
            mPending.add(fragment);
        }
    }

    /** onCreate, onCreateView into the container, onResume if the activity is resumed. */
    private void attach(int containerViewId, Fragment fragment) {
        fragment.mActivity = mActivity;
        mAdded.add(fragment);
        // A null saved state is always passed, so a recreated fragment gets nothing back here,
        // unlike the support library.
        fragment.onCreate(null);
        ViewGroup container = (ViewGroup) mActivity.findViewById(containerViewId);
        View view = fragment.onCreateView(mActivity.getLayoutInflater(), container, null);
        if (view != null) {
            container.addView(view);
        }
        if (mResumed) {
            fragment.onResume();
        }
        mActivity.invalidateOptionsMenu();
    }

    void dispatchStart() {
        mStarted = true;
        for (int i = 0; i < mPending.size(); i++) {
            attach(mPendingIds.get(i), mPending.get(i));
        }
        mPendingIds.clear();
        mPending.clear();
    }

    void dispatchResume() {
        mResumed = true;
        for (Fragment fragment : mAdded) {
            fragment.onResume();
        }
    }

    void dispatchPause() {
        mResumed = false;
        for (Fragment fragment : mAdded) {
            fragment.onPause();
        }
    }

    void dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        for (Fragment fragment : mAdded) {
            if (fragment.mHasMenu) {
                fragment.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment fragment : mAdded) {
            // Every added fragment is asked here, even one that never called setHasOptionsMenu.
            // The support library asks only fragments that have an options menu and are visible.
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
