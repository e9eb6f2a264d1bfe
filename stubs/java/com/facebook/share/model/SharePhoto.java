// Stand-in for the Facebook SDK's SharePhoto (not the real SDK): one photo, a bitmap or a file Uri.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

public final class SharePhoto {
    final Parcelable image;

    private SharePhoto(Parcelable image) {
        this.image = image;
    }

    public static class Builder {
        private Parcelable image;

        public Builder setBitmap(Bitmap bitmap) {
            image = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri url) {
            image = url;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(image);
        }
    }
}
