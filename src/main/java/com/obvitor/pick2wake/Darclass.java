/*
 * Empty device admin receiver; ScreenOff names it to request admin rights and to lock the screen.
 */
package com.obvitor.pick2wake;

import android.app.admin.DeviceAdminReceiver;

public class Darclass extends DeviceAdminReceiver {


}
