/*
 * Receives binder transactions for the account-transfer callbacks and turns each one into a single
 * call on zzat. The descriptor string is passed to the superclass, and subclasses such as zzan
 * supply the callback bodies.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import j1.a_2;
import j1.b_2;
import j1.i_2;

public abstract class zzas extends zzb implements zzat {
    public zzas() {
        super("com.google.android.gms.auth.api.accounttransfer.internal.IAccountTransferCallbacks");
    }

    // Dispatches an incoming binder transaction to the matching callback
    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        // Each case reads its arguments in the order the sender wrote them, using each type's
        // CREATOR, or Parcel.createByteArray for code 6. It then calls zzc.zzb(data) and invokes
        // the callback. For example, code 2 reads a Status and then an i_2 and calls zzf. Code 4
        // reads nothing. Unknown codes return false, and handled codes return true.
        switch (code) {
            case 1:
                Status status = (Status) zzc.zza(data, Status.CREATOR);
                zzc.zzb(data);
                zzh(status);
                break;
            case 2:
                Status status2 = (Status) zzc.zza(data, Status.CREATOR);
                i_2 statusDetails = (i_2) zzc.zza(data, i_2.CREATOR);
                zzc.zzb(data);
                zzf(status2, statusDetails);
                break;
            case 3:
                Status status3 = (Status) zzc.zza(data, Status.CREATOR);
                b_2 statusInfo = (b_2) zzc.zza(data, b_2.CREATOR);
                zzc.zzb(data);
                zzg(status3, statusInfo);
                break;
            case 4:
                zze();
                break;
            case 5:
                Status status4 = (Status) zzc.zza(data, Status.CREATOR);
                zzc.zzb(data);
                zzd(status4);
                break;
            case 6:
                byte[] bytes = data.createByteArray();
                zzc.zzb(data);
                zzb(bytes);
                break;
            case 7:
                a_2 payload = (a_2) zzc.zza(data, a_2.CREATOR);
                zzc.zzb(data);
                zzc(payload);
                break;
            default:
                return false;
        }
        return true;
    }
}
