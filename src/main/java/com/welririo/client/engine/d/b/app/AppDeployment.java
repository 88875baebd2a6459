/*
 * Wraps a deployment policy message node and reads its URL, Title, PackageName and Icon entries on
 * each call; validate() requires URL and Title, in that order.
 */
package com.welririo.client.engine.d.b.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants;
import com.welririo.common.Utils;

import org.spongycastle.util.encoders.Base64;

public class AppDeployment extends PolicyData {

    AppDeployment(MessageNode node) {
        super(node);
    }

    public String getUrl() {
        return node.getString("URL");
    }

    public String getTitle() {
        return node.getString("Title");
    }

    public String getPackageName() {
        return node.getString("PackageName");
    }

    /**
     * Returns null when Icon is empty or fails Utils.isBase64, and also when BitmapFactory cannot
     * decode the bytes into an image.
     */
    public Bitmap getIconBitmap() {
        String base64 = node.getString("Icon");
        Bitmap ret = null;
        if (!TextUtils.isEmpty(base64) && Utils.isBase64(base64)) {
            byte[] decodedString = Base64.decode(base64);
            ret = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        return ret;
    }

    @Override
    public void validate() throws MissingItemException {
        // Throws on the first missing field, so a node lacking both reports only URL; PackageName
        // and Icon are optional here.
        if (TextUtils.isEmpty(getUrl())) {
            throw new MissingItemException("URL", Constants.MessageType.POLICY_DEPLOYMENT);
        }
        if (TextUtils.isEmpty(getTitle())) {
            throw new MissingItemException("Title", Constants.MessageType.POLICY_DEPLOYMENT);
        }
    }
}
