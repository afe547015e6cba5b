/*
 * Robolectric shadow for ImageDecoder that, from API 31 on, answers the native file-descriptor
 * create call by wrapping the descriptor in a FileInputStream and passing it to the stream-based
 * create inherited from ShadowImageDecoder.
 */
package com.calranex.timepassages;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder shadow has no file-descriptor decoder for API 31+, so
 * ImageView.setImageURI(file or content uri) fails; this reads the descriptor as a stream.
 * Use with @Config(shadows = ShadowFileImageDecoder.class).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        // The 8192-byte array is the scratch buffer handed to the stream overload; the length
        // argument is not passed on.
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
