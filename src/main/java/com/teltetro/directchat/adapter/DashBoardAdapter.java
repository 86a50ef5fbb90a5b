/*
 * Binds a list of POJO message records to list rows that show number, message, time and date. A
 * long press on any row posts a sticky event on the default EventBus and turns on selection mode
 * for every row, where a checkbox replaces the date area. Checkbox clicks write both the item's
 * isChecked flag and the parallel boolarray. Outside selection mode, tapping a row opens
 * TransparentActivityShowPrompt with that row's fields as extras keyed by AppUtils constants.
 * setSelectionMode clears the check flags and redraws. setList swaps the data and reallocates
 * boolarray.
 */
package com.teltetro.directchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltetro.directchat.R;
import com.teltetro.directchat.TransparentActivityShowPrompt;
import com.teltetro.directchat.helper.AppUtils;
import com.teltetro.directchat.helper.POJO;
import com.teltetro.directchat.helper.SimpleEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DashBoardAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] values;
    private File path;
    /**
     * Indexed like mListDb. It is allocated all false at the list's size by the constructor and by
     * setList, and is written by checkbox clicks.
     */
    public boolean[] boolarray;
    private List<POJO> mListDb;
    private Context context;
    /**
     * True while rows show checkboxes. It is set by setSelectionMode or by a long press, and read
     * by getView and by the row click handler.
     */
    private boolean isLongPress;
    public DashBoardAdapter(Context context, List<POJO> mListDb) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        boolarray = new boolean[mListDb.size()];
        this.mListDb = mListDb;
    }

    /**
     * Stores the mode, sets the checked flag of every item to false, and redraws all rows. It
     * returns its argument unchanged and leaves boolarray's values as they were.
     */
    public boolean setSelectionMode(boolean isLongPressed) {
        this.isLongPress = isLongPressed;
        // The loop indexes boolarray up to the list size, so it relies on boolarray being at least
        // that long, as it is right after the constructor or setList.
        int count = getCount();
        for (int i = 0; i < count; i++) {

            if (boolarray[i]) {
                System.out.println("i min 1st ck");
                mListDb.get(i).setChecked(false);
            } else if (!boolarray[i]) {
                mListDb.get(i).setChecked(false);
            }
        }
        notifyDataSetChanged();
        return isLongPressed;
    }

    /**
     * The fresh boolarray matches the new list's length and starts all false, so earlier checkbox
     * state is dropped.
     */
    public void setList(ArrayList<POJO> mListDb) {
        this.mListDb = mListDb;
        boolarray = new boolean[this.mListDb.size()];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListDb.size();

    }

    @Override
    public Integer getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the row layout once and caches its child views in a ViewHolder tag. Recycled
        // rows reuse that holder, so the view lookups run only when a row is first created.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.dashboard_adapter, null);
            holder.feature_number = convertView.findViewById(R.id.feature_number);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            holder.check_box_lay = convertView.findViewById(R.id.check_box_lay);
            holder.date_lay = convertView.findViewById(R.id.date_lay);
            holder.feature_text = convertView.findViewById(R.id.feature_text);
            holder.time_feature = convertView.findViewById(R.id.time_feature);
            holder.date_feature = convertView.findViewById(R.id.date_feature);
            holder.das_parent = convertView.findViewById(R.id.das_parent);
            holder.image = convertView.findViewById(R.id.icons);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text is set only when the number is non-null. Otherwise the row keeps whatever text its
        // view held before.
        if (mListDb.get(position).getNumber() != null) {
            holder.feature_number.setText(mListDb.get(position).getNumber());
            holder.feature_text.setText(mListDb.get(position).getMessage());
            holder.time_feature.setText(mListDb.get(position).getTime());
            holder.date_feature.setText(mListDb.get(position).getDate());
        }

        // A long press switches the list into selection mode
        holder.das_parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A sticky post keeps the event for subscribers that register later too. Setting
                // the flag and notifying then rebinds every row with its checkbox visible.
                EventBus.getDefault().postSticky(new SimpleEvent(199371L));
                isLongPress = true;
                notifyDataSetChanged();
                // Returning true consumes the long press, so the row's click listener does not
                // also fire for it.
                return true;
            }
        });

        // Both branches set every visibility because a recycled view may arrive from either mode.
        if (isLongPress) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.check_box_lay.setVisibility(View.VISIBLE);
            holder.date_lay.setVisibility(View.GONE);
            // The tick comes from the POJO's flag, which is what the checkbox click writes.
            holder.checkBox.setChecked(mListDb.get(position).isChecked);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.check_box_lay.setVisibility(View.GONE);
            holder.date_lay.setVisibility(View.VISIBLE);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                POJO data = mListDb.get(position);
                // Writing the POJO flag lets the tick survive scrolling, because getView reads it
                // back when the row is rebound.
                data.isChecked = checkBox.isChecked();
                if (boolarray == null) {
                    boolarray = new boolean[mListDb.size()];
                } else {
                    boolarray[position] = checkBox.isChecked();
                    Log.d("DashBoardAdapter", "Hello onClick checked item sized else " + boolarray[position]);
                }
                Log.d("DashBoardAdapter", "Hello onClick checked item sized " + boolarray.length);
            }
        });

        holder.das_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap on the row does nothing, and only the checkbox changes
                // state.
                if (!isLongPress) {
                    // Each extra is a string from the clicked position's POJO, stored under the
                    // matching AppUtils key.
                    Intent intent = new Intent(context, TransparentActivityShowPrompt.class);
                    intent.putExtra(AppUtils.KEY_NUMBER, mListDb.get(position).getNumber());
                    intent.putExtra(AppUtils.KEY_TIME, mListDb.get(position).getTime());
                    intent.putExtra(AppUtils.KEY_DATE, mListDb.get(position).getDate());
                    intent.putExtra(AppUtils.KEY_MESSAGE, mListDb.get(position).getMessage());
                    context.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches one row's child views so rebinding avoids repeated lookups.
     */
    private static class ViewHolder {
        private CheckBox checkBox;
        private ImageView image;
        private TextView feature_number, feature_text, date_feature, time_feature;
        private LinearLayout date_lay, check_box_lay;
        private RelativeLayout das_parent;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
