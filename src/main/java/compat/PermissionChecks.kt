package compat

import android.content.Context
import android.os.Process

object PermissionChecks {
    fun checkSelfPermission(context: Context, permission: String) = context.checkPermission(permission, Process.myPid(), Process.myUid())
}
