/*
 * An activity with no screen: nothing runs after the superclass onCreate except finishing it.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // closes right away without showing anything
        finish();
    }
}
