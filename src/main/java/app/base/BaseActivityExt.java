/*
 * Extends BaseActivity with a public ActivityCallback slot, null until assigned.
 */
package app.base;

import callbacks.ActivityCallback;

public abstract class BaseActivityExt extends BaseActivity {

    public ActivityCallback callback = null;

    public BaseActivityExt () {
        super();
    }
}
