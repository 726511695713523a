/*
 * Shows five videos bundled as raw resources in a grid. Tapping a cell saves that video's resource
 * URI under the preference "sel" and opens PreviewPage with the same URI as the extra "selvideo".
 * The activity copies MyUtils.pref and MyUtils.editor into its own fields right after constructing
 * a MyUtils with itself, and uses the copies in the click handler.
 */
package com.velrotia.viddocallerid.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velrotia.viddocallerid.AdapterFol.Adapter_Module_List;
import com.velrotia.viddocallerid.AdapterFol.PreviewPage;
import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

import java.util.ArrayList;

public class Default_videos extends Activity {
    ArrayList<String> almp4 = new ArrayList();
    Adapter_Module_List adapter_module_list;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_videos);
        GridView grid = findViewById(R.id.grid);
        // The instance is discarded; it is created before the static pref and editor are copied,
        // which is relied on to fill them.
        new MyUtils(Default_videos.this);
        pref = MyUtils.pref;
        editor = MyUtils.editor;
        almp4.clear();
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller);
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller_2);
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller_3);
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller_4);
        almp4.add("android.resource://" + getPackageName() + "/" + R.raw.video_caller_5);
        adapter_module_list = new Adapter_Module_List(Default_videos.this, R.layout.adapter_module_list, almp4);
        grid.setAdapter(adapter_module_list);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // "sel" is committed before PreviewPage starts, so anything reading the preference
                // after the tap sees the new choice.
                editor.putString("sel", almp4.get(i));
                editor.commit();
                Intent intement = new Intent(Default_videos.this, PreviewPage.class);
                intement.putExtra("selvideo", almp4.get(i));
                startActivity(intement);
            }
        });
    }
}
