/*
 * Shows its layout and then calls finish in onCreate, so the screen closes as soon as it opens.
 */
package com.velrotia.viddocallerid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Trans_Ac extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_);

        finish();
    }
}
