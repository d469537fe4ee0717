package zenletia.posterior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for BOOT_COMPLETED: alarms do not survive a reboot, so UpdateReminderService sets
 * them again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updateIntent = new Intent(context, UpdateReminderService.class);
        updateIntent.putExtra("BOOTED", true);
        context.startService(updateIntent);
    }
}
