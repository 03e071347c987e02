// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves.
// MainActivity calls only android.app.Activity's members, so this adds nothing.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
