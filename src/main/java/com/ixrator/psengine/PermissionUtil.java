package com.ixrator.psengine;

import android.content.Context;
import android.os.Process;

public class PermissionUtil {
  // The platform's answer for this process: 0 (PERMISSION_GRANTED) when granted.
  public static int checkPermission(Context context, String permission) {
    // Checks this process and user id, not those of any caller.
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
