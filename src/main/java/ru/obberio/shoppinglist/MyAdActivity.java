/*
 * A screen with a single close button: start opens it from the given context, and the button
 * finishes it.
 */
package ru.obberio.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The app's own ad, shown instead of an interstitial. Its button closes it.
 */
public class MyAdActivity extends AppCompatActivity implements View.OnClickListener {
    static void start(Context context) {
        // The intent carries no new-task flag; maybeShowAd passes an activity here.
        context.startActivity(new Intent(context, MyAdActivity.class));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ad);
        findViewById(R.id.my_ad_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
