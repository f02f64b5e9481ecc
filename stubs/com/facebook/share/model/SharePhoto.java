/* Stand-in for the Facebook SDK: a photo to share. */
package com.facebook.share.model;

import android.graphics.Bitmap;

/** A photo to share: its bitmap. */
public class SharePhoto {

    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Builder of a photo. */
    public static class Builder {

        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
