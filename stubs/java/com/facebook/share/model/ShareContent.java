// Stand-in for the Facebook SDK's ShareContent (not the real SDK): what is shared, as the parameters
// handed to the Facebook app's share screen.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    final Bundle params = new Bundle();

    public Bundle getParams() {
        return params;
    }
}
