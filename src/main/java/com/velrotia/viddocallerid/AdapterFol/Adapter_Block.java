/*
 * Lists a block list of phone numbers, showing each number with the name MyUtils.getContactName
 * returns for it. Each row's delete icon opens a confirm dialog. Confirming removes the entry from
 * the list this adapter shares with its caller, rewrites the stored copy (a count under "csize"
 * plus keys "c0" onward) through MyUtils.editor, and redraws the rows.
 */
package com.velrotia.viddocallerid.AdapterFol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

import java.util.ArrayList;

public class Adapter_Block extends ArrayAdapter<String> {
    Context cn;
    ArrayList<String> aldata = new ArrayList<String>();
    int id;
    Dialog dialog;

    /**
     * objects is kept by reference here and by ArrayAdapter, so removing from aldata also changes
     * what the adapter counts and shows.
     */
    public Adapter_Block(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        cn = context;
        aldata = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; sizes, texts and the listener are set again on every
        // call, so a reused row never keeps the item it showed before.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.adapter_block, null);
        }
        TextView setcontact=v.findViewById(R.id.settxt);
        TextView setName=v.findViewById(R.id.setName);
        RelativeLayout laymain=v.findViewById(R.id.laymain);
        ImageView btndelete=v.findViewById(R.id.btndelete);
        RelativeLayout.LayoutParams layoutParams=null;

        layoutParams=MyUtils.getParams(56,66,cn);
        btndelete.setLayoutParams(layoutParams);

        layoutParams=MyUtils.getParams(1080,170,cn);
        laymain.setLayoutParams(layoutParams);

        // The listener captures the position bound on this call; a recycled row gets a new
        // listener with its new position on its next getView.
        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog diaBox = AskOption(position);
                diaBox.show();


            }

        });

        // The name is looked up again each time a row is bound, for example whenever it scrolls
        // back into view.
        String contact=aldata.get(position);
        String name=MyUtils.getContactName(cn,contact);
        setName.setText(name);
        setcontact.setText(contact);

        return v;
    }

    private AlertDialog AskOption(final int position) {
        return new AlertDialog.Builder(cn)
                .setTitle("Remove")
                .setMessage("Do you want to Remove from Block List")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Later entries shift down one, so the keys are rewritten from c0. With
                        // three entries and position 1 removed, csize becomes 2 and c0 and c1 get
                        // the two that remain; the old c2 key stays stored beyond the count.
                        aldata.remove(position);
                        MyUtils.editor.putInt("csize", aldata.size());
                        for (int i = 0; i < aldata.size(); i++) {
                            MyUtils.editor.putString("c" + i, aldata.get(i));
                        }
                        MyUtils.editor.commit();
                        // Redraws from the shortened list, which rebinds each row's delete
                        // listener with its new position.
                        notifyDataSetChanged();
                    }

                })
                .setNegativeButton("cancel", new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();

    }

}
