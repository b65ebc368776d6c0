/*
 * Downloads a zip archive over HTTP into targetDir and then unpacks it there, reporting progress
 * to a Handler. run drives the steps in order: it checks sdState, opens the connection with
 * openStream, copies the body with saveStream to data.{zipKey}.zip, and on success passes the file
 * and the same handler to ZipUtil. Each step reports through sendStatus as a Message whose what is
 * a status code and whose arg1 is a byte count. setCancelled stops the copy loop.
 */
package com.velneto.app.download;

import android.os.Handler;
import android.os.Message;

import com.velneto.app.util.SDUtils;
import com.velneto.app.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import net.lingala.zip4j.exception.ZipException;

public class FileDownloadThread extends Thread {
    private String targetDir;//文件保存目标位置
    /**
     * saveStream reads this after writing each chunk; once it is set, the partial file is deleted
     * and no SUCCESS message is sent.
     */
    private boolean cancelled = false;
    private String fileTag;
    private String zipKey;
    private Handler handler;
    private String url;
    private SDUtils sdUtils;
    /**
     * These codes travel in Message.what. run also sends -1 when saving fails with an I/O error.
     */
    private final static int STATUS_DOWNLOAD_START = 0;
    private final static int STATUS_DOWNLOAD_ING = 1;
    private final static int STATUS_DOWNLOAD_SUCCESS = 2;
    private final static int STATUS_DOWNLOAD_ERROR = 3;
    private final static int STATUS_UNZIP_ERROR = 4;

    public FileDownloadThread(String targetDir, String fileTag, String zipKey, Handler handler, String url) {
        this.targetDir = targetDir;
        this.fileTag = fileTag;
        this.zipKey=zipKey;
        this.handler = handler;
        this.url = url;
        sdUtils = new SDUtils();
    }

    /**
     * Message.obtain reuses pooled messages; the handler processes them on its own Looper thread,
     * not on this download thread.
     */
    private void sendStatus(int status, int length) {
        Message message = Message.obtain();
        message.what = status;
        message.arg1 = length;
        handler.sendMessage(message);
    }

    @Override
    public void run() {
        InputStream inputStream;
        // With zipKey "abc", the archive is saved as data.abc.zip.
        String filename = MessageFormat.format("data.{0}.zip", zipKey);
        int downloadResult;
        // If sdState is false, the thread ends without sending any message.
        if (sdUtils.sdState) {
            inputStream = openStream(url);
            // When openStream returns null it has already sent an error status.
            if (inputStream != null) {
                downloadResult = saveStream(targetDir, filename, inputStream);
                if (downloadResult == 0) {
                    File file = sdUtils.isDirExist(targetDir);
                    File outFile = new File(file, filename);
                    try {
                        // ZipUtil receives the handler so it can report the unzip stage itself.
                        ZipUtil.unZipFileWithProgress(outFile, targetDir, handler, false);
                    } catch (ZipException e) {
                        //如果解压失败，未解压的文件也应当删除
                        outFile.delete();
                        sendStatus(STATUS_DOWNLOAD_ERROR, 0);
                        e.printStackTrace();
                    }
                } else if (downloadResult == STATUS_DOWNLOAD_ERROR) {
                    sendStatus(STATUS_UNZIP_ERROR, 0);
                } else {
                    sendStatus(-1, 0);
                }
            }
        }
    }

    /**
     * 打开文件流，若成功则返回文件流，若失败则返回null
     *
     * @param url
     * @return
     */
    public InputStream openStream(String url) {
        HttpURLConnection httpURLConnection;
        URL uurl;
        InputStream result = null;
        try {
            uurl = new URL(url);
            httpURLConnection = (HttpURLConnection) uurl.openConnection();
            // getResponseCode performs the request; only an exact 200 counts as success, and any
            // other code is reported as a download error.
            if (httpURLConnection.getResponseCode() == 200) {
                result = httpURLConnection.getInputStream();
                // arg1 is the Content-Length, which is -1 when the server does not send it, so
                // progress handlers must allow for that.
                sendStatus(STATUS_DOWNLOAD_START, httpURLConnection.getContentLength());
            } else {
                sendStatus(STATUS_DOWNLOAD_ERROR, 0);
            }
        } catch (MalformedURLException e) {
            sendStatus(STATUS_DOWNLOAD_ERROR, 0);
            e.printStackTrace();
        } catch (IOException e) {
            sendStatus(STATUS_DOWNLOAD_ERROR, 0);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存文件流，若失败则返回-1，下载中断则返回3，成功则返回0
     *
     * @param isr
     * @return
     */
    public int saveStream(String targetDir, String fileName, InputStream isr) {
        File outFile = null;
        int reVal = 0;
        OutputStream fos = null;
        int totalBuf = 0;
        try {
            File dir = sdUtils.isDirExist(targetDir);
            outFile = new File(dir, fileName);
            fos = new FileOutputStream(outFile);
            // The buffer holds 4096 bytes (1024 shifted left by 2).
            byte[] buf = new byte[1024 << 2];
            int len;
            while ((len = isr.read(buf)) != -1) {
                totalBuf += len;
                fos.write(buf, 0, len);
                if (cancelled) {
                    outFile.delete();
                    reVal = STATUS_DOWNLOAD_ERROR;
                    return reVal;
                }
                // arg1 is the running total, not the chunk size: after two full chunks it is 8192.
                sendStatus(STATUS_DOWNLOAD_ING, totalBuf);
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            outFile.delete();
            reVal = -1;
        } catch (IOException e) {
            e.printStackTrace();
            outFile.delete();
            reVal = -1;
        } finally {
            // The finally block closes both streams on every path, including the early return
            // after cancellation.
            try {
                if (fos != null) {
                    fos.close();
                }
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // SUCCESS is sent only when the copy ended without error or cancellation, and before run
        // starts unzipping.
        if (reVal == 0) {
            sendStatus(STATUS_DOWNLOAD_SUCCESS, 0);
        }
        return reVal;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }
}
