/*
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare); no share service can be had
 * here. show() opens Android's share chooser with the title, text, URL and image set here.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class OnekeyShare {
    private String title;
    private String text;
    private String imagePath;
    private String url;

    /** The chooser has no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The chooser shares one link, the one given to setUrl. */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    /**
     * An ACTION_SEND of the title (subject) and the text, with the URL added when the text lacks
     * it. An existing image file goes as EXTRA_STREAM through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = text == null ? "" : text;
        if (url != null && !body.contains(url)) {
            body = body.isEmpty() ? url : body + "\n" + url;
        }
        send.putExtra(Intent.EXTRA_TEXT, body);
        File image = imagePath == null ? null : new File(imagePath);
        if (image != null && image.isFile()) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setType("image/*");
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
