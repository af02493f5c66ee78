/*
 * Subclasses implement onBeaconDetected; a broadcast whose token extra is missing or different is
 * dropped silently, as is every broadcast before setToken is called.
 */
package com.briletro.ebn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver that forwards broadcasts carrying the configured token
 * to onBeaconDetected, with the token extra removed.
 */
public abstract class EBNBroadcastReceiver extends BroadcastReceiver {
    private String token;

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        if(this.token!= null && this.token.equals(intent.getStringExtra("token"))) {
            // The intent is changed in place before the subclass sees it.
            intent.removeExtra("token");
            this.onBeaconDetected(context,intent);
        }

    }

    public abstract void onBeaconDetected(Context context, Intent intent);
}
