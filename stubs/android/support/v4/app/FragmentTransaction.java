// Stand-in for the support library's FragmentTransaction: collects fragment additions for FragmentManager.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Integer> mContainerIds = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Puts the fragment's view into the view with containerViewId once committed. */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mContainerIds.add(containerViewId);
        mFragments.add(fragment);
        return this;
    }

    /** Hands the additions to the manager; returns 0 (there is no back stack). */
    public int commit() {
        for (int i = 0; i < mFragments.size(); i++) {
            mManager.add(mContainerIds.get(i), mFragments.get(i));
        }
        // The library returns a negative number without addToBackStack.
        return 0;
    }
}
