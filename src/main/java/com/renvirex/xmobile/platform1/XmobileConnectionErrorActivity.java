/*
 * Shows a dialog on top of an otherwise empty activity. The positive button starts XmobileActivity
 * afresh and closes this screen; the negative button only closes it.
 */
package com.renvirex.xmobile.platform1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells the player that the server cannot be reached; Try again restarts the game, Cancel closes.
 */
public class XmobileConnectionErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With setCancelable(false), neither back nor a tap outside dismisses the dialog, so the
        // player has to pick one of the two buttons.
        new AlertDialog.Builder(this)
                .setMessage(R.string.not_connected_message)
                .setCancelable(false)
                .setPositiveButton(R.string.not_connected_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(XmobileConnectionErrorActivity.this, XmobileActivity.class));
                        // Finishing after the start removes this error screen, so back from the
                        // game does not land on it again.
                        finish();
                    }
                })
                .setNegativeButton(R.string.not_connected_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
    }
}
