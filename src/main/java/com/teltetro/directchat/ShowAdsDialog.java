/*
 * Presents a dialog-style prompt whose header text comes from the launching intent, with a
 * rectangular banner ad added into the dialog_ads container. Its OK button deletes the file named
 * by the optional "pathdel" extra before closing, the cross simply closes, and the remove-ads
 * button hands off to the ad handler's remove-ads prompt and then closes. The only state that
 * onCreate passes on to the click handlers is the path read from the intent.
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
import android.widget.Toast;

import app.adshandler.AHandler;

import java.io.File;

public class ShowAdsDialog extends Activity
{
    private  Button remove_Ads,ok_btn;
    private  TextView text_prompt_header;
    private  ImageView cross_image;
    private  LinearLayout dialog_ads;

    /**
     * File path from the "pathdel" extra; it stays null when the extra is absent, which turns OK
     * into a plain close.
     */
    private  String pathdelsingle;
    private  boolean  home_sharelongclik,boolean_status_gallery;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);
        dialog_ads = findViewById(R.id.dialog_ads);
        text_prompt_header = findViewById(R.id.text_prompt_header);
        cross_image = findViewById(R.id.cross_image);
        remove_Ads = findViewById(R.id.remove_Ads);
        ok_btn = findViewById(R.id.ok_btn);
        // The banner is added before any intent data is read, so it is placed in the dialog even
        // when the intent carries no text.
        dialog_ads.addView( AHandler.getInstance().getBannerRectangle(this));
        Intent intent = getIntent();
        if (intent != null)
        {
            String dialogtext = intent.getStringExtra("dialogtext");
            pathdelsingle = intent.getStringExtra("pathdel");
            home_sharelongclik = intent.getBooleanExtra("home_sharelongclik", false);
            boolean_status_gallery = intent.getBooleanExtra("boolean_status_gallery", false);
            text_prompt_header.setText(dialogtext);
        }
        ok_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (pathdelsingle != null) {
                    deleteImage(pathdelsingle);
                }

                finish();
            }
        });
        cross_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        remove_Ads.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AHandler.getInstance().showRemoveAdsPrompt(ShowAdsDialog.this);
               finish();
            }
        });
    }
    private void deleteImage(String path)
    {
        // Shows the image_delete toast only when File.delete reports success; a missing or
        // undeletable file closes the dialog without any message.
        File file = new File(path);
        if (file.delete())
            Toast.makeText(ShowAdsDialog.this, getResources().getString(R.string.image_delete), Toast.LENGTH_SHORT).show();
        finish();
    }
}
