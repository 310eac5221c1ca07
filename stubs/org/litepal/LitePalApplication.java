// Stand-in for LitePal's org.litepal.LitePalApplication (library not served): an Application that
// hands itself to the stand-in ORM (org.litepal.LitePal), which opens the database on first use.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {

    public LitePalApplication() {
        LitePal.initialize(this);
    }
}
