package dev.jx.strongholdovpn.activity;

import android.app.Activity;
import android.os.Bundle;

import dev.jx.strongholdovpn.R;

/**
 * The launcher activity: the main screen (MainActivity2) above the log screen (LogFragment).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds both fragments; MainActivity2 is found under R.id.main_fragment.
        setContentView(R.layout.activity_main);
    }
}
