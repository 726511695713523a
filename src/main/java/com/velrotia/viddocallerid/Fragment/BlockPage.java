/*
 * Keeps a block list of phone numbers in shared preferences as an indexed list, where "csize"
 * holds the count and "c0" to "c(n-1)" hold the numbers. onCreateView rebuilds the in-memory list
 * from those keys and shows it in a ListView. The button opens the system contact picker with
 * request code 10. When that result reaches onActivityResult, the chosen contact's first phone
 * number is normalized and appended, both to the list and to the stored keys, unless it is already
 * there. The fragment reads MyUtils.pref and MyUtils.editor without ever calling new MyUtils
 * itself, so it relies on them already being set.
 */
package com.velrotia.viddocallerid.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velrotia.viddocallerid.AdapterFol.Adapter_Block;
import com.velrotia.viddocallerid.MyUtils;
import com.velrotia.viddocallerid.R;

import java.util.ArrayList;

public class BlockPage extends Fragment {
    ImageView btncontact;
    ListView listView;
    ArrayList<String> alcontact = new ArrayList<>();
    Adapter_Block adapter_block;
    RelativeLayout.LayoutParams layoutParams;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.block_page, container, false);
        init(v);

        layoutParams = MyUtils.getParams(240, 240, getActivity());
        btncontact.setLayoutParams(layoutParams);

        btncontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // The picker is started on the host activity, so the activity receives the result
                // first, and this fragment's onActivityResult sees it only if the activity passes
                // it on; the code 10 must match the check there.
                getActivity().startActivityForResult(intent, 10);
            }
        });

        // alcontact is a field, so it outlives a destroyed view; clearing it before reloading
        // keeps a re-created view from listing every number twice.
        alcontact.clear();
        int size = MyUtils.pref.getInt("csize",0);
        for (int i = 0; i < size; i++){
            // A missing "c" key still adds an entry, holding the default empty string.
            String num = MyUtils.pref.getString("c" + i,"");
            alcontact.add(num);
        }

        adapter_block = new Adapter_Block(getActivity(),R.layout.adapter_block,alcontact);
        listView.setAdapter(adapter_block);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // Queries every column of the picked contact; only the first row is read.
                Cursor c = getActivity().managedQuery(contactUri, null,
                        null, null, null);
                if (c.moveToFirst()) {
                    // Fetch contact ID
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    // Check whether the selected contact has a phone number
                    String hasNumberColumnContacts = ContactsContract.Contacts.HAS_PHONE_NUMBER;
                    String hasNumber = c.getString(c.getColumnIndex(hasNumberColumnContacts));
                    // HAS_PHONE_NUMBER is "1" when the contact has at least one number; any other
                    // value leaves the list unchanged.
                    if (hasNumber.equalsIgnoreCase("1")) {
                        // Get the contacts phone number
                        Cursor numbers = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Only the first phone row is used, so a contact with several numbers adds
                        // just one of them.
                        numbers.moveToFirst();
                        String cNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        numbers.close();
                        // Removes dashes, plus signs, dots, carets, colons, commas, parentheses
                        // and spaces, so "(022) 555-0134" becomes "0225550134".
                        cNumber = cNumber.replaceAll("[-+.^:,() ]","");
                        // Anything longer than 10 characters keeps its last ten. "919876543210"
                        // (12) becomes "9876543210", and a 10-digit number is kept as is.
                        if (cNumber.length() > 10){
                            cNumber = cNumber.substring(cNumber.length() - 10,cNumber.length());
                        }

                        // Duplicates are found by exact string match on the normalized form, which
                        // is the same form every stored entry has.
                        int ind = alcontact.indexOf(cNumber);

                        if (ind >= 0){
                            MyUtils.Toast(getActivity(),"Already In Block List...");
                        }else {

                            // The new key's index is the size before the append, which keeps the
                            // keys contiguous: with three entries ("c0" to "c2") this writes "c3"
                            // and then sets "csize" to 4. commit() writes synchronously before the
                            // list is redrawn.
                            MyUtils.editor.putString("c" + alcontact.size(),cNumber);
                            alcontact.add(cNumber);

                            MyUtils.editor.putInt("csize", alcontact.size());
                            MyUtils.editor.commit();

                            adapter_block.notifyDataSetChanged();
                        }

                    }
                }
            }
        }

    }

    void init(View v){
        btncontact = v.findViewById(R.id.btncontact);
        listView = v.findViewById(R.id.list);
    }
}
