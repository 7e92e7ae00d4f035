/*
 * Sends a stored target state to the owner's sendState as a state object; for impulse devices with
 * auto-close, unless that state is CLOSED, it then posts an AutoCloseTask to the main looper.
 */
package com.garreno.si_comfort.backend;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class DelayedStateTask implements Runnable {
    final DemoBackend owner;
    final Device device;
    final String state;

    DelayedStateTask(DemoBackend owner, Device device, String state) {
        this.owner = owner;
        this.device = device;
        this.state = state;
    }

    @Override
    public void run()
    {
        try
        {
            this.owner.sendState(this.device, new JSONObject().put("state", this.state));

            // close again after the impulse duration
            if(device.isAutoClose() && device.isImpulse() && !state.equals("CLOSED")) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The impulse duration counts in seconds, so 3 posts the close 3000 ms later; that
                // close comes back here as CLOSED on single-state devices without tilt, ending the
                // cycle.
                handler.postDelayed(new AutoCloseTask(this), TimeUnit.SECONDS.toMillis(device.getImpulseDuration()));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
