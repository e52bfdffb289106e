package alnero.confused;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every activity in the app.
 */
public class ConfusedActivity extends AppCompatActivity {
}
