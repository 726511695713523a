package com.velrotia.viddocallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallReceiver extends  BroadcastReceiver {

    // One listener for the whole process: each broadcast registers it again instead of adding
    // another, and switching off unregisters the one that listens.
    static MyCallScreenService.PhoneStateChange pc;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // MyUtils is constructed before MyUtils.pref is read, the same order afterpermission in
        // MainActivity uses.
        new MyUtils(context);
        // The "onoff" preference defaults to true, so call-state listening stays on until it is
        // stored as false.
        boolean bon = MyUtils.pref.getBoolean("onoff",true);
        if (pc == null)
            pc = new MyCallScreenService.PhoneStateChange(context);
      if(bon)
      {
          TelephonyManager tmg = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

          tmg.listen(pc, PhoneStateListener.LISTEN_CALL_STATE);
      }
        else {
          TelephonyManager tmg = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

          tmg.listen(pc, PhoneStateListener.LISTEN_NONE);
      }
    }
}
