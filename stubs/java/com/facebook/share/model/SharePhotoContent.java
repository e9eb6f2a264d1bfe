// Stand-in for the Facebook SDK's SharePhotoContent (not the real SDK): photos to share.
package com.facebook.share.model;

import android.os.Parcelable;

import java.util.ArrayList;

public final class SharePhotoContent extends ShareContent {

    public static class Builder {
        private final ArrayList<Parcelable> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo.image);
            return this;
        }

        public SharePhotoContent build() {
            SharePhotoContent content = new SharePhotoContent();
            content.params.putParcelableArrayList("PHOTOS", photos);
            return content;
        }
    }
}
