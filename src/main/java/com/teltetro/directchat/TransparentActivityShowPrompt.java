/*
 * Shows a summary prompt for a message: the number, date, time and last message text arrive as
 * intent extras under AppUtils keys and are written into the layout, with a medium native ad
 * placed in the adsbanner container. The send-again button records a prompt-finished flag and the
 * number in MediaPreferences, then closes the prompt.
 */
package com.teltetro.directchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adshandler.AHandler;

import com.teltetro.directchat.helper.AppUtils;
import com.teltetro.directchat.helper.MediaPreferences;

public class TransparentActivityShowPrompt extends Activity {
    private Button btn_send_again;
    private ImageView image_clicked;
    private TextView prompt_number,prompt_date,prompt_time,last_message;
    private LinearLayout adsbanner;
    private MediaPreferences mediaPreferences;
    private String value_number,value_date,value_message,value_time;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_downloading_prompt);
        btn_send_again = findViewById(R.id.btn_send_again);
        image_clicked = findViewById(R.id.image_clicked);
        prompt_number = findViewById(R.id.prompt_number);
        adsbanner = findViewById(R.id.adsbanner);
        prompt_time = findViewById(R.id.prompt_time);
        prompt_date = findViewById(R.id.prompt_date);
        last_message = findViewById(R.id.last_message);
        mediaPreferences = new MediaPreferences(this);
        adsbanner.addView( AHandler.getInstance().getNativeMedium(this));
        Intent intent=getIntent();
        if (intent != null) {
            value_number=intent.getStringExtra(AppUtils.KEY_NUMBER);
            value_date=intent.getStringExtra(AppUtils.KEY_DATE);
            value_message=intent.getStringExtra(AppUtils.KEY_MESSAGE);
            value_time=intent.getStringExtra(AppUtils.KEY_TIME);
            // The date extra is split on commas. The part before the first comma and the part
            // after it are joined with no separator, and anything past a second comma is dropped.
            // A value without a comma throws on dateParts[1], which the empty catch absorbs,
            // leaving prompt_date as the layout set it.
            if(value_date!=null) {
                try {
                    String[] dateParts = value_date.split(",");
                    String date = dateParts[0];
                    String year = dateParts[1];
                    prompt_date.setText(date + year);
                }catch(Exception r){}
            }
                prompt_number.setText(value_number);
            last_message.setText(value_message);
            prompt_time.setText(value_time+" ,");

        }
        btn_send_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // value_number holds whatever the intent carried, including null when the extra
                // was absent.
                mediaPreferences.setPromptFinish(true);
                mediaPreferences.setNumberPrompt(value_number);
                finish();
            }
        });

    }
}
