/*
 * Lets the user choose a country code, type or pick a phone number, type a message and open a
 * WhatsApp chat with them; each send is also stored through Database and listed below the form.
 * LoadHistoryTask reads every stored row off the main thread, then on the main thread makes that
 * list both mMap and the adapter's data, which deleteCheckedItems relies on to remove rows by
 * index. Clearing selection, deleting and reloading are driven by SimpleEvent ids that arrive over
 * EventBus while the fragment is started. A number from the contact picker or from
 * MediaPreferences is copied into the number field with a leading +91 removed.
 */
package com.teltetro.directchat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adshandler.AHandler;

import com.teltetro.directchat.adapter.DashBoardAdapter;
import com.teltetro.directchat.helper.MediaPreferences;
import com.teltetro.directchat.helper.NonScrollListView;
import com.teltetro.directchat.helper.POJO;
import com.teltetro.directchat.helper.SimpleEvent;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DirectChat extends Fragment {

    private CountryCodePicker ccp;
    private EditText input_number, input_message;
    private Button btn_send;
    /**
     * This is the same list object the adapter shows after each load, so index i here must match
     * row i in the adapter.
     */
    private List<POJO> mMap;
    private NonScrollListView listView;
    private DashBoardAdapter adapterList;
    private ImageView contact_click;
    private Database myDataBase;
    private MediaPreferences mediaPreferences;
    private String getpathstr;
    /**
     * Request code that onActivityResult checks to tell a contact pick apart from other results.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private LinearLayout adsbanner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directchatlayout, container, false);

        ccp = view.findViewById(R.id.ccp);
        input_number = view.findViewById(R.id.input_number);
        input_message = view.findViewById(R.id.input_message);
        btn_send = view.findViewById(R.id.btn_send);
        listView = view.findViewById(R.id.listView);
        contact_click = view.findViewById(R.id.contact_click);
        adsbanner = view.findViewById(R.id.adsbanner);




        mediaPreferences = new MediaPreferences(getActivity());

        myDataBase = new Database(getActivity());

        adsbanner.addView(AHandler.getInstance().getNativeMedium(getActivity()));

        // Storage permission gates both this first history load and the insert after each send; if
        // it is missing, permission is requested and no load starts here.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12345);
        } else {
            new LoadHistoryTask().execute();
        }

        Log.d("DirectChat", "Hello onCreate number "+ ccp.getSelectedCountryCode());
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {


                Log.d("DirectChat", "Hello onCreate number selected "+ ccp.getSelectedCountryCode());

                Toast.makeText(getActivity(), "Updated " + selectedCountry.getName(), Toast.LENGTH_SHORT).show();

            }
        });


        contact_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactList();

            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length() counts characters, so at least 10 are needed: "9876543210" passes,
                // while a 9-digit number gets the toast instead.
                if (input_number != null && input_number.length() > 9) {

                            // The chat link joins code and number with a space, while the stored
                            // key below joins them as "+" plus code plus number, e.g. code 91 and
                            // 9876543210 give "+919876543210".
                            sendMessage(ccp.getSelectedCountryCode()+" "+input_number.getText().toString(),
                                    input_message.getText().toString());

                            // permissionCheck holds the result read when the view was created, not
                            // a fresh check made at click time.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12345);
                            } else {
                                // The record is keyed by the full number, so a repeat send to the
                                // same number replaces the earlier record.
                                new Database(getActivity()).insert(  "+" +ccp.getSelectedCountryCode()+ input_number.getText().toString(),
                                        input_message.getText().toString(),
                                        getActualTimeFromTimeStamp(System.currentTimeMillis()),
                                        getActualDate(System.currentTimeMillis()));
                                new LoadHistoryTask().execute();
                            }

                }else {
                    Toast.makeText(getActivity(), "Please enter number", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    private void sendMessage(String contact, String input_message) {
        if (whatsappInstalledOrNot("com.whatsapp")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.encode escapes the message so that spaces or '&' in it stay inside the text
            // parameter.
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + contact + "&text=" + Uri.encode(input_message)));
            startActivity(intent);
        } else {

            // Without WhatsApp installed, the user is sent to its store listing instead.
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            Toast.makeText(getActivity(), "WhatsApp not Installed",
                    Toast.LENGTH_SHORT).show();
            startActivity(goToMarket);
        }
    }

    private boolean whatsappInstalledOrNot(String whatApp) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean isWhatsappInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is how a missing app is detected.
            packageManager.getPackageInfo(whatApp, PackageManager.GET_ACTIVITIES);
            isWhatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isWhatsappInstalled = false;
        }
        return isWhatsappInstalled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("BlockListView.onActivityRequestttcode...."+(requestCode == CONTACT_PICKER_RESULT && resultCode == Activity.RESULT_OK) + "   " + requestCode + Activity.RESULT_OK);

        if (resultCode == Activity.RESULT_OK && requestCode == CONTACT_PICKER_RESULT) {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            cur.moveToFirst();
            cur.close();
            try {
                // data carries the URI of the picked phone row, and its NUMBER column gives the
                // number.
                Uri uri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {

                    int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phNo = "";
                    // Strips a "+91" prefix so that only the local part reaches the field, e.g.
                    // "+919876543210" becomes "9876543210"; other numbers are copied unchanged.
                    if (cursor.getString(phoneIndex).startsWith("+91")) {
                        phNo = cursor.getString(phoneIndex).substring(3);
                    }else {
                        phNo = cursor.getString(phoneIndex);
                    }
                    if (phNo != null) {

                        input_number.setText(phNo);

                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DirectChat", "Hello onResume  ");
        if (mediaPreferences != null && input_number != null) {

            // When the prompt-finish flag is set, the stored number is copied in with the same +91
            // stripping as a contact pick and the message is cleared; resetting the flag makes
            // this happen once per prompt.
            if (mediaPreferences.getPromptFinish()) {
                if (mediaPreferences.getNumberPrompt().startsWith("+91")) {
                    input_number.setText(mediaPreferences.getNumberPrompt().substring(3));
                    input_message.setText("");
                }else {
                    input_number.setText(mediaPreferences.getNumberPrompt());
                    input_message.setText("");
                }
                mediaPreferences.setPromptFinish(false);

            }
        }
    }

    public static String getActualTimeFromTimeStamp(long timeMillis) {
        Date date = new Date(timeMillis);
        // Uses a 12-hour clock with an AM/PM marker from the default locale, e.g. 14:05 becomes
        // "02:05 PM" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        return sdf.format(date);
    }

    public static String getActualDate(long timeMillis) {
        Date date = new Date(timeMillis);
        // Produces day, short month name and year with a spaced comma, formatted in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM , yyyy", Locale.getDefault());
        return sdf.format(date);
    }

    private void openContactList() {
        // Without contacts permission this only requests it and does not open the picker.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            // Picking from the phone-number table makes the result URI point at a row with a
            // NUMBER column, which onActivityResult reads.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        }
    }

    private static final int REQUEST_READ_CONTACTS = 1009;

    /**
     * Needs a loaded history, because adapterList and mMap are set by LoadHistoryTask; onEvent
     * calls it only when adapterList is set.
     */
    public void deleteCheckedItems() {

        Log.d("DirectChat", "Hello deleteCheckedItems 001");

        int listSize = adapterList.getCount();

        Log.d("DirectChat", "Hello deleteCheckedItems 002" + listSize);

        // With a single row in the list the input fields are cleared, whether or not that row ends
        // up deleted.
        if (listSize == 1) {
            input_number.setText("");
            input_message.setText("");
        }

        boolean isSelectedItm = false;

        // Walks backwards so removing index i does not shift the indexes still to visit: with rows
        // 0 and 2 checked, row 2 goes first and row 0 is still at 0.
        for (int i = listSize - 1; i >= 0; i--) {

            if (mMap.get(i).isChecked) {

                Log.d("DirectChat", "Hello deleteCheckedItems 003");

                // A checked row with a null number is neither deleted nor counted toward the
                // "Deleted" toast.
                if (mMap.get(i).number != null) {

                    Log.d("DirectChat", "Hello deleteCheckedItems 004");
                    myDataBase.deleteRow(mMap.get(i).number);

                    mMap.remove(i);
                    isSelectedItm = true;

                }
                adapterList.notifyDataSetChanged();
            }
        }
        if (isSelectedItm) {
            Toast.makeText(getActivity(), "Deleted", Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(getActivity(), "Please select items first", Toast.LENGTH_LONG).show();
        }
        // The cast holds because the list comes from fetchAll, which builds an ArrayList, and
        // Collections.reverse reorders it in place.
        adapterList.setList((ArrayList<POJO>) mMap);
        adapterList.setSelectionMode(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering also hands over any sticky SimpleEvent already posted, so onEvent can
        // receive an event sent before the fragment started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        SimpleEvent stickyEvent = EventBus.getDefault().getStickyEvent(SimpleEvent.class);

        if (stickyEvent != null) {
            // Drops the sticky SimpleEvent so it is not delivered again on the next start.
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    /**
     * sticky lets the latest SimpleEvent reach this method when the fragment registers;
     * MAIN_ORDERED queues each delivery on the main thread, where the views may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(SimpleEvent event) {

        System.out.println("gasDJas eceedvwdbsv hfGKAHJFS dirct chat "+event.getId());

        // Before the history has loaded there is no adapter to change.
        if (event.getId()==1993 && adapterList != null) {
            adapterList.setSelectionMode(false);
        }

        // After the checked rows are deleted, the id becomes 17717 so the check below also runs
        // and getList reloads. Without an adapter nothing is deleted and the id stays as it was,
        // so no reload happens.
        if (event.getId()==154567 && adapterList != null) {
            deleteCheckedItems();
            event.setId(17717);
        }
        if (event.getId()==17717) {
            getList();
        }
    }

    /**
     * If either field is empty the list is just reloaded. If both hold text, the current number
     * and message are first saved as a record with the current time and date, under the same key
     * rule as the send button.
     */
    public void getList(){

        Log.d("DirectChat", "Hello getList sdgs "+input_message.getText().toString());

        if (input_number.getText().toString().equals("") || input_message.getText().toString().equals("")) {
            new LoadHistoryTask().execute();
        } else {
            if (input_number.length() > 9) {

                new Database(getActivity()).insert(   "+" +ccp.getSelectedCountryCode()+ input_number.getText().toString(),
                        input_message.getText().toString(),
                        getActualTimeFromTimeStamp(System.currentTimeMillis()),
                        getActualDate(System.currentTimeMillis()));
                new LoadHistoryTask().execute();
            }else {
                Toast.makeText(getActivity(), "Please enter number", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Each run makes its own Database helper and list, and on completion replaces mMap and the
     * adapter as a whole.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<POJO>> {

        @Override
        protected List<POJO> doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute makes the list mMap, so later deletes change
            // the adapter's data.
            List<POJO> list = new Database(getActivity()).fetchAll();
            // Reverses, in place, the order in which fetchAll returned the rows.
            Collections.reverse(list);

            return list;
        }

        @Override
        protected void onPostExecute(final List<POJO> result) {
            super.onPostExecute(result);


            // Pointing mMap and the new adapter at the same list keeps the two in step for
            // deleteCheckedItems.
            mMap = result;
            adapterList = new DashBoardAdapter(getActivity(), result);
            listView.setAdapter(adapterList);

            int itemCount = result.size();
            System.out.println("here is the final size my gallery adap "+itemCount);

        }
    }
}
