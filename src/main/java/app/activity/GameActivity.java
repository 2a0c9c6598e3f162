package app.activity;

import android.app.Activity;

/**
 * Base activity of the launcher; it adds nothing to Activity's own lifecycle.
 */
public class GameActivity extends Activity
{
}
