// Stand-in for the Facebook SDK's ShareLinkContent (not the real SDK): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri url) {
            content.params.putParcelable("LINK", url);
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
