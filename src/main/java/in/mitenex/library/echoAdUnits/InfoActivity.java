/*
 * Shows a portrait screen, sized to full width and content height, with an unsubscribe section and
 * a close button. Postback URLs and parameters for unsubscribing arrive as optional intent extras
 * and are passed unchanged to each Utility.sendEvent call here. Pressing unsubscribe sends event
 * 16 with true and opens a dialog. The dialog's Undo sends the same event with false and finishes
 * the screen, while its Close only dismisses the dialog.
 */
package in.mitenex.library.echoAdUnits;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoActivity extends AppCompatActivity {

    LinearLayout unsubBody;
    TextView unsubTitle;
    Button unsub;
    Button close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        Intent intent = getIntent();

        // Both stay null when the intent or the extra is missing, and are then passed to sendEvent
        // as null.
        ArrayList<String> unsubscribePostbackUrls = null;
        HashMap<String, String> unsubscribePostbackParameters = null;

        if (intent != null) {

            if (intent.hasExtra( "unsubscribePostbackUrls" )) {
                unsubscribePostbackUrls = intent.getStringArrayListExtra( "unsubscribePostbackUrls" );
            }

            if (intent.hasExtra( "unsubscribePostbackParameters" )) {
                // getSerializableExtra returns a plain Serializable, so the cast depends on the
                // sender having stored a HashMap.
                unsubscribePostbackParameters = (HashMap<String, String>) intent.getSerializableExtra( "unsubscribePostbackParameters" );
            }

        }

        // Chooses how the same layout and view names are found: from R when Utility.Rx is null,
        // otherwise by name through Utility.getRxLayout and Utility.getRxID.
        if ( Utility.Rx == null ) {
            setContentView(R.layout.echoadunits_activity_info);

            unsubTitle = findViewById(R.id.echoadunits_unsub_title_text_view);
            unsubBody = findViewById(R.id.echoadunits_unsub_body_layout);
            unsub = findViewById(R.id.echoadunits_unsub_button);
            close = findViewById(R.id.echoadunits_close_button);
        } else {
            setContentView( Utility.getRxLayout( "echoadunits_activity_info" ) );

            unsubTitle = findViewById(Utility.getRxID("echoadunits_unsub_title_text_view"));
            unsubBody = findViewById(Utility.getRxID("echoadunits_unsub_body_layout"));
            unsub = findViewById(Utility.getRxID("echoadunits_unsub_button"));
            close = findViewById(Utility.getRxID("echoadunits_close_button"));
        }

        unsubTitle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the body: GONE if it is currently shown on screen, VISIBLE otherwise.
                unsubBody.setVisibility( unsubBody.isShown() ? View.GONE : View.VISIBLE );
            }
        } );

        // Final copies so the anonymous listeners below can capture the values; the originals are
        // assigned inside branches and are not final.
        final ArrayList<String> finalUnsubscribePostbackUrls = unsubscribePostbackUrls;
        final HashMap<String, String> finalUnsubscribePostbackParameters = unsubscribePostbackParameters;
        unsub.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utility.sendEvent( InfoActivity.this, 16, true, finalUnsubscribePostbackUrls, finalUnsubscribePostbackParameters );

                AlertDialog.Builder builder = new AlertDialog.Builder( InfoActivity.this );
                // setCancelable(false) keeps the back key and outside touches from closing the
                // dialog, so one of its two buttons must be used.
                builder.setMessage( "You have successfully opted out of Notifications from Mitenex Advertising Program for this app.\n\nPlease note that you will still be able to receive notifications from your service provider App.\n" )
                        .setCancelable( false )
                        .setPositiveButton( "Undo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Utility.sendEvent( InfoActivity.this, 16, false, finalUnsubscribePostbackUrls, finalUnsubscribePostbackParameters );

                                dialog.dismiss();
                                dialog.cancel();

                                finish();

                            }
                        } )
                        .setNegativeButton( "Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close leaves the activity open; only Undo and the screen's own
                                // close button finish it.
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        } );
                AlertDialog alert = builder.create();
                alert.show();

            }
        } );

        close.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applied once the window is attached, so the screen spans the full width and is only as
        // tall as its content.
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setLayout(width, height);

    }

}
