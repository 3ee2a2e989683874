/*
 * Abstract Fragment base declared as ActivityCallback; concrete subclasses supply the callback
 * methods.
 */
package app.base;

import androidx.fragment.app.Fragment;

import callbacks.ActivityCallback;

public abstract class BaseFragment extends Fragment implements ActivityCallback{
}
