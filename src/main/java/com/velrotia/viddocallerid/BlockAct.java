/*
 * Hosts one BlockPage as the screen's whole content and passes activity results on to it.
 */
package com.velrotia.viddocallerid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velrotia.viddocallerid.Fragment.BlockPage;

/**
 * Shows BlockPage and hands it the contact pick, which BlockPage starts from this activity.
 */
public class BlockAct extends AppCompatActivity {
    /**
     * Kept in a field so that onActivityResult can reach the same instance that was added to the
     * screen.
     */
    BlockPage blockPage = new BlockPage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the page to the activity's root content view; nothing else is laid out around it.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, blockPage).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The contact pick is started from this activity, so its result arrives here and is handed
        // straight to the page.
        blockPage.onActivityResult(requestCode, resultCode, data);
    }
}
