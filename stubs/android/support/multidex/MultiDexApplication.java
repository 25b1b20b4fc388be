// Stand-in for the support library's MultiDexApplication: an Application with nothing added
// (a JVM run has no dex limit to work around).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
