/*
 * Stand-in for androidx.fragment.app.FragmentActivity. The real one comes as an AAR that needs
 * library R classes and resources that this build doesn't make; HorqueActivity uses only
 * Activity's members, so this is a plain Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
}
