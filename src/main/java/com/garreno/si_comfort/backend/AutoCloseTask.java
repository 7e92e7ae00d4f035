/*
 * Sends setDeviceParams with openclose CLOSE for the DelayedStateTask's device through that task's
 * DemoBackend owner, printing the stack trace if building the JSON fails.
 */
package com.garreno.si_comfort.backend;

import org.json.JSONException;
import org.json.JSONObject;

class AutoCloseTask implements Runnable {
    final DelayedStateTask task;
    AutoCloseTask(DelayedStateTask task) {
        this.task = task;
    }

    @Override
    public void run()
    {
        try
        {
            this.task.owner.sendJson(task.device, new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("openclose", "CLOSE")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
