/* Stand-in for the Facebook SDK: the share dialog. The Facebook app is not on this device. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** The share dialog: it can never show, and nothing is sent. */
public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    public ShareDialog(Activity activity) {
    }
}
