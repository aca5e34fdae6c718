/*
 * Shows a screen saying that the app named by the "PackageName" extra has stopped, using the
 * installed app's label when the package manager knows the package. A tap on OK sends the user to
 * the home screen and closes this screen. A long press hands over to the password screen through
 * the base class's openPasswordScreen. The views are built in code and carry framework ids, which
 * the tests use to look them up.
 */
package com.veltanor.fetionlock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.fetionlock.base.BaseActivity;

/**
 * Hides the app behind a screen that looks as if it stopped. OK goes home; a long press on OK
 * opens the password screen.
 */
public class CollapseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("PackageName");
        // The raw package name is the fallback. When the lookup fails, the message reads, for
        // example, "cn.com.fetion has stopped", which is what the screen test expects.
        CharSequence appName = packageName;
        try {
            PackageManager pm = getPackageManager();
            appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // not installed here: the package name stands for it
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText(appName + " has stopped");
        Button okButton = new Button(this);
        okButton.setId(android.R.id.button1);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                // The home intent is started from an activity context but needs its own task, so
                // the launcher comes up as a separate task.
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                // Finishing after starting home keeps the screen from being left behind the
                // launcher.
                finish();
            }
        });
        okButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openPasswordScreen();
                // Returning true consumes the long press, so releasing the finger does not also
                // fire the OK click and send the user home.
                return true;
            }
        });
        layout.addView(message);
        layout.addView(okButton);
        setContentView(layout);
    }
}
