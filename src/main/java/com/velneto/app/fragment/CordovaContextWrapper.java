/*
 * Makes Cordova code see one Android Context while its plugin-facing calls go elsewhere. Context
 * methods resolve against the base passed to the constructor. Every CordovaInterface method
 * (launching activities for results, registering result callbacks, looking up the activity,
 * messages, thread pool) is forwarded unchanged to the delegate.
 */
package com.velneto.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class CordovaContextWrapper extends ContextWrapper implements CordovaInterface {

        /**
         * Must be non-null, because each forwarding method calls it without a check.
         */
        CordovaInterface delegate ;

        public CordovaContextWrapper(Context base, CordovaInterface delegate) {

                super(base);

                this.delegate = delegate ;
        }

        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

                delegate.startActivityForResult(command, intent, requestCode);
        }

        public void setActivityResultCallback(CordovaPlugin plugin) {

                delegate.setActivityResultCallback(plugin);
        }

        public Activity getActivity() {

                return delegate.getActivity() ;
        }

        public Object onMessage(String id, Object data) {

                return delegate.onMessage(id, data);
        }

        public ExecutorService getThreadPool() {

                return delegate.getThreadPool();
        }

}
