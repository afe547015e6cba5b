// Stand-in for Play services' internal.auth.zzbm: auth proxy callbacks that belong to one call's task.
package com.google.android.gms.internal.auth;

import com.google.android.gms.tasks.TaskCompletionSource;

final class zzbm extends zzbg {
    final zzbo zza;
    final TaskCompletionSource zzb;

    zzbm(zzbo owner, TaskCompletionSource completionSource) {
        this.zza = owner;
        this.zzb = completionSource;
    }
}
