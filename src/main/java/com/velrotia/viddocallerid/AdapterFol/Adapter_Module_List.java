/*
 * Shows video URIs as circular thumbnails, one row per string in the list it is given. Each row is
 * sized through MyUtils.getParams and centred with fixed margins. Glide then fills the row's image
 * from the URI parsed from that string.
 */
package com.velrotia.viddocallerid.AdapterFol;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.velrotia.viddocallerid.CircularImageView;
import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

import java.util.ArrayList;

public class Adapter_Module_List extends ArrayAdapter<String> {
    Context cn;
    ArrayList<String> aldata = new ArrayList<String>();
    int id;
    Dialog dialog;

    public Adapter_Module_List(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        cn = context;
        aldata = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.adapter_module_list, null);
        }
        CircularImageView setimg=v.findViewById(R.id.setimg);
        RelativeLayout laymain=v.findViewById(R.id.laymain);
        RelativeLayout.LayoutParams layoutParams=null;
        // Params are rebuilt for every row, recycled ones included; the margins are raw pixels as
        // given, not scaled like the size.
        layoutParams=MyUtils.getParams(1080,550,cn);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(10,20,10,10);
        laymain.setLayoutParams(layoutParams);
       String path=aldata.get(position);
        Uri ur=Uri.parse(path);
        // Glide is bound to the context given at construction. A new load into a reused image view
        // replaces the request that view held before.
        Glide.with(cn).load(ur).into(setimg);
        return v;
    }
}
