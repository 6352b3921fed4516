/*
 * Fires at the scheduled stop time. It marks the autostop switch as off in preferences, so the
 * settings screen shows it off, then sends PlayerService the stop action.
 */
package sikh.studio.punjabiradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutostopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent1) {
        SharedPreferences sp=context.getSharedPreferences("autostop",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("sw",false);
        editor.commit();

        Intent intent=new Intent(context,PlayerService.class);
        intent.setAction("stop");
        context.startService(intent);
    }
}
