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
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;
    private String site;
    private String siteUrl;

    /** The chooser has no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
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
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * An ACTION_SEND of the title (subject) and the text, with the URL added when the text lacks
     * it. An existing image file goes as EXTRA_STREAM through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String link = url != null ? url : titleUrl != null ? titleUrl : siteUrl;
        String body = text == null ? "" : text;
        if (link != null && !body.contains(link)) {
            body = body.isEmpty() ? link : body + "\n" + link;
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
        Intent chooser = Intent.createChooser(send, title != null ? title : site);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
