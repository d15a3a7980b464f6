package util.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the main screen: a support FragmentActivity, so that its pages are support
 * fragments.
 */
public class BaseTrackActivity extends FragmentActivity {
}
