/*
 * Acts as a Cordova plugin that opens CDVBarcodeCaptureActivity to scan barcodes and reports each
 * result to JavaScript as a JSON object with text, format and cancelled. The execute method
 * dispatches on the action name. For "scan" it checks camera permission, requesting it first and
 * continuing in onRequestPermissionResult, then reads the options and starts the activity with a
 * ResultReceiver. The pause, resume, close and setOptions actions act on the open scanner through
 * the capture activity's static view and camera fields. A non-null mIntent marks an open scan
 * session, and mCallbackContext is the single JavaScript callback that every path of that session
 * reports to.
 */
package com.welrevan.cdv.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is Barcode plugin for Cordova mobile applications.
 */
public class CDVBarcode extends CordovaPlugin {
    /**
     * Extra keys that processResult reads from either the receiver's Bundle or the returned
     * Intent.
     */
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    /**
     * The same code starts the activity, is passed to finishActivity in doClose, and is matched in
     * onActivityResult, so all three must agree.
     */
    private static final int REQUEST_CODE = 0x0ba7c0de;
    /**
     * Action names that JavaScript passes to execute.
     */
    private static final String SCAN = "scan";
    private static final String OPTIONS = "setOptions";
    private static final String PAUSE = "pause";
    private static final String RESUME = "resume";
    private static final String CLOSE = "close";
    private static final String TAG = "CDVBarcode";
    private static final String DELAY = "delay";
    /**
     * Keys of the JSON object sent back for every scan, cancel or stop-button result.
     */
    private static final String TEXT = "text";
    private static final String FORMAT = "format";
    private static final String CANCELLED = "cancelled";
    private static final String SCANNING = "Scanning...";
    private static final String ERROR = "error";
    private static final String SUCCESS = "success";
    /**
     * Drawable names that scan turns into resource ids at runtime with getIdentifier.
     */
    private static final String ERROR_IMAGE = "ic_failed";
    private static final String SUCCESS_IMAGE = "ic_success";
    /**
     * Non-null once scan has built the capture Intent. Pause, resume, close and setOptions return
     * early while it is null, and a new scan is ignored while it is set. Only a cancelled result
     * sets it back to null.
     */
    private Intent mIntent;
    /**
     * Replaced on each accepted scan request. Receiver results, activity results, permission
     * denials, the stop button and option errors all report through it.
     */
    private CallbackContext mCallbackContext;
    private ResultReceiver mResultReceiver;
    private String mFormat;
    private String mLabelText;
    private String mMessageText;
    /**
     * ARGB colour ints passed as extras. On every scan they are reset to the defaults in scan and
     * then overridden by the options.
     */
    private int mBackgroundColor = 0;
    private int mMessageColor = 0;
    private int mLabelColor = 0;
    private int mIndicatorColor = 0;
    /**
     * A value of 0 here means getIdentifier found no drawable with that name.
     */
    private int mStatusSuccess;
    private int mStatusError;
    /**
     * Unlike the colours, scan never resets mFacing, mMessageText or the button function names, so
     * values from an earlier scan persist if the next scan omits those options.
     */
    private String mFacing = "back";
    private String mBtnStopFn = null;
    /**
     * Name of a global JavaScript function run in the WebView when the settings button is tapped.
     */
    private String mBtnSettingFn = null;

    /**
     * Kept so that scan can run with the original options after the permission prompt returns.
     */
    private JSONArray requestArgs;
    private String permissions[] = { Manifest.permission.CAMERA };

    /**
     * Static field, so all instances share the WebView from the most recent initialize call.
     */
    private static CordovaWebView mWebView;

    /**
     * Initialize of plugin.
     * It's just a starting point to initiate global variables
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mWebView = webView;
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action
     *            The action to execute.
     * @param args
     *            Arguments from JavaScript
     * @param callbackContext
     *            The callback context used when calling back into JavaScript
     *
     * @return True if the action was handled
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Filtering
        Log.d(TAG, action);
        if (action.equals(SCAN)) {
            // A scan request while a session is open is silently ignored, yet execute still
            // returns true.
            if (mIntent == null) {
                mCallbackContext = callbackContext;
                requestArgs = args;
                // Request code 0 tells onRequestPermissionResult to start the scan once permission
                // is granted.
                if (!hasPermisssion()) {
                    requestPermissions(0);
                } else {
                    scan(args);
                }
            }
        } else if (action.equals(DELAY)) {
            int delayMs = 0;
            JSONObject obj;

            // Make sure we were passed the appropriate number of arguments
            Log.d(TAG, args.toString());
            // With no arguments, the delay action is reported as unhandled by returning false.
            if (args.length() > 0) {
                try {
                    obj = args.getJSONObject(0);
                    // A missing "ms" key leaves delayMs at 0, which is rejected below.
                    if (obj.has("ms")) {
                        delayMs = obj.getInt("ms");
                    }
                } catch (JSONException e) {
                    // Error we should never reach
                    Log.d(TAG, "JSONException: This should never happen");
                    return false;
                }
            } else {
                return false;
            }

            // Example: [{"ms":1500}] sends success "OK" about 1.5 seconds later, while [{"ms":0}]
            // or [{}] makes execute return false.
            if (delayMs > 0) {
                // The no-argument Handler binds to the calling thread's Looper, so the callback
                // runs on that thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        callbackContext.success("OK");
                    }
                }, delayMs);
            } else {
                Log.e(TAG, "Delay is zero...");
                return false;
            }

        } else if (action.equals(PAUSE)) {
            doPause();
        } else if (action.equals(RESUME)) {
            doResume();
        } else if (action.equals(CLOSE)) {
            doClose();
        } else if (action.equals(OPTIONS)) {
            doOptions(args);
        } else {
            return false;
        }

        // True only means the action was accepted. Results reach JavaScript later through the
        // callbacks.
        return true;
    }

    /**
     * This function is called for initializing scanner
     *
     * @param args
     *            Arguments from JavaScript API
     */
    private void scan(final JSONArray args) {
        // Any JSONException or unparsable colour while reading options stops the setup before the
        // capture activity is launched; no scan starts and the callback receives the error.
        try {
            String package_name = cordova.getActivity().getApplication().getPackageName();
            Resources resources = cordova.getActivity().getApplication().getResources();
            // Default Values
            mStatusSuccess = resources.getIdentifier(SUCCESS_IMAGE, "drawable", package_name);
            // getIdentifier returns 0 when the drawable is absent. doOptions would then pass 0 to
            // setBackgroundResource.
            mStatusError = resources.getIdentifier(ERROR_IMAGE, "drawable", package_name);
            mBackgroundColor = Color.parseColor("#F7F7F7");
            mMessageColor = ContextCompat.getColor(cordova.getActivity(), android.R.color.black);
            mLabelColor = ContextCompat.getColor(cordova.getActivity(), android.R.color.black);
            mIndicatorColor = ContextCompat.getColor(cordova.getActivity(), android.R.color.black);
            mLabelText = SCANNING;
            // Default barcode type, passed unchanged to the activity as the barcodeType extra
            // unless the options override it.
            mFormat = "ALL_FORMATS";

            // Load options provided in constructor
            if (args.length() > 0) {
                // Only the first array element is read as the options object, and any other
                // elements are ignored.
                JSONObject obj = args.getJSONObject(0);
                if (obj.has("indicatorColor")) {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on anything else.
                    mIndicatorColor = Color.parseColor(obj.getString("indicatorColor"));
                }
                if (obj.has("messageColor")) {
                    mMessageColor = Color.parseColor(obj.getString("messageColor"));
                }
                if (obj.has("labelColor")) {
                    mLabelColor = Color.parseColor(obj.getString("labelColor"));
                }
                if (obj.has("backgroundColor")) {
                    mBackgroundColor = Color.parseColor(obj.getString("backgroundColor"));
                }
                // Text options are taken as given, with no check on their content.
                if (obj.has("labelText")) {
                    mLabelText = obj.getString("labelText");
                }
                if (obj.has("messageText")) {
                    mMessageText = obj.getString("messageText");
                }
                if (obj.has("barcodeType")) {
                    mFormat = obj.getString("barcodeType");
                }
                if (obj.has("cameraFacing")) {
                    mFacing = obj.getString("cameraFacing");
                }
                // mBtnStopFn is read from the options, but the stop handler below always sends a
                // cancelled result instead.
                if (obj.has("btnStop")) {
                    mBtnStopFn = obj.getString("btnStop");
                }
                if (obj.has("btnSetting")) {
                    mBtnSettingFn = obj.getString("btnSetting");
                }
            }

            // Set here, before the thread pool task runs, so the session counts as open as soon as
            // scan returns.
            mIntent = new Intent(cordova.getActivity().getBaseContext(), CDVBarcodeCaptureActivity.class);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // With a null Handler, onReceiveResult runs on whichever thread sends the
                    // result instead of being posted to a Looper.
                    mResultReceiver = new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // The receiver forwards only RESULT_OK. Cancels and errors arrive
                            // through onActivityResult instead.
                            if (resultCode == Activity.RESULT_OK) {
                                processResult(resultData, null);
                            }
                        }
                    };
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Passing the receiver lets the open activity report scans without finishing,
                    // so several results can reach one callback.
                    mIntent.putExtra("RESULT_RECEIVER", mResultReceiver);
                    mIntent.putExtra("indicatorColor", mIndicatorColor);
                    mIntent.putExtra("backgroundColor", mBackgroundColor);
                    mIntent.putExtra("messageColor", mMessageColor);
                    mIntent.putExtra("labelColor", mLabelColor);
                    mIntent.putExtra("labelText", mLabelText);
                    mIntent.putExtra("messageText", mMessageText);
                    mIntent.putExtra("barcodeType", mFormat);
                    mIntent.putExtra("cameraFacing", mFacing);
                    // Limits the Intent to this app's own package.
                    mIntent.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
                    // Passing the plugin makes Cordova route the activity's final result to
                    // onActivityResult.
                    cordova.startActivityForResult(CDVBarcode.this, mIntent, REQUEST_CODE);
                }
            });

            Log.d(TAG, "btnSetting: " + mBtnSettingFn);
            Handler btnHandler = new Handler();
            // The buttons are read from static fields 3000 ms after launch. If either is still
            // null then, no listener is attached from here for this session.
            btnHandler.postDelayed(new Runnable() {
                public void run() {
                    // If the stop button exists, report a cancelled scan
                    if (CDVBarcodeCaptureActivity.mBtnStop != null) {
                        CDVBarcodeCaptureActivity.mBtnStop.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put(TEXT, "");
                                    obj.put(FORMAT, "");
                                    obj.put(CANCELLED, true);
                                } catch (JSONException e) {
                                    // Error we should never reach
                                    Log.e(TAG, "JSONException: This should never happen");
                                }
                                // success() does not keep the callback, so this closes the
                                // JavaScript callback. mIntent stays set and the activity is not
                                // finished here.
                                mCallbackContext.success(obj);
                            }
                        });
                    }

                    // If a setting handler is given, call that JavaScript
                    // function in the WebView
                    if (CDVBarcodeCaptureActivity.mBtnSetting != null && mBtnSettingFn != null) {
                        CDVBarcodeCaptureActivity.mBtnSetting.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Runs the named function with no arguments. For example,
                                // "openSettings" becomes "javascript:openSettings();".
                                mWebView.loadUrl("javascript:" + mBtnSettingFn + "();");
                            }
                        });
                    }

                }
            }, 3000);

        } catch (JSONException | IllegalArgumentException e) {
            // Reached before the activity is launched, so mIntent stays null and a later scan can
            // be tried.
            Log.e(TAG, e.getLocalizedMessage());
            mCallbackContext.error(e.getLocalizedMessage());
        }

    }

    /**
     * Closes BarcodeCapture activity.
     */
    private void doClose() {
        if (mIntent == null) {
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Finishes the activity that was started with REQUEST_CODE.
                cordova.getActivity().finishActivity(REQUEST_CODE);
            }
        });
    }

    /**
     * Stops barcode detection.
     */
    private void doPause() {
        if (mIntent == null) {
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Stops the camera preview on a pool thread.
                if (CDVBarcodeCaptureActivity.mPreview != null) {
                    CDVBarcodeCaptureActivity.mPreview.stop();
                }
            }
        });

        // The overlay is shown on the UI thread to cover the stopped preview until resume hides
        // it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                CDVBarcodeCaptureActivity.mOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Starts barcode detection if not already started.
     */
    private void doResume() {
        if (mIntent == null) {
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Nothing is restarted when the camera source is null.
                if (CDVBarcodeCaptureActivity.mCameraSource != null) {
                    try {
                        CDVBarcodeCaptureActivity.mPreview.start(CDVBarcodeCaptureActivity.mCameraSource,
                                CDVBarcodeCaptureActivity.mGraphicOverlay);
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to start camera source.", e);
                        // After an IOException the source is released and cleared, so later
                        // resumes skip the restart until the activity builds a new one.
                        CDVBarcodeCaptureActivity.mCameraSource.release();
                        CDVBarcodeCaptureActivity.mCameraSource = null;
                    } catch (SecurityException e) {
                        // After a SecurityException the source is kept, so a later resume tries
                        // again.
                        Log.e(TAG, "Unable to start camera source.", e);
                    }
                }
            }
        });

        // Restores the label and message text and colours chosen at scan time, which undoes
        // changes made through setOptions.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                CDVBarcodeCaptureActivity.mLabel.setText(mLabelText);
                CDVBarcodeCaptureActivity.mLabel.setTextColor(mLabelColor);
                CDVBarcodeCaptureActivity.mTextView.setText(mMessageText);
                CDVBarcodeCaptureActivity.mTextView.setTextColor(mMessageColor);
                CDVBarcodeCaptureActivity.mProgress.hide();
                CDVBarcodeCaptureActivity.mOverlayImage.setVisibility(View.GONE);
                CDVBarcodeCaptureActivity.mOverlay.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Overrides UI components inside Barcode Scannner window on the fly.
     *
     * @param args
     *            It contains arguments from JavaScript.
     */
    private void doOptions(final JSONArray args) {
        if (mIntent == null) {
            return;
        }
        // An empty argument array changes nothing.
        if (args.length() > 0) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Runs on the UI thread because it changes views of the capture activity.
                        JSONObject obj = args.getJSONObject(0);
                        if (obj.has("messageText")) {
                            CDVBarcodeCaptureActivity.mTextView.setText(obj.getString("messageText"));
                            CDVBarcodeCaptureActivity.mTextView.setVisibility(View.VISIBLE);
                        }
                        // Only the exact strings "true" and "false" have an effect, and any other
                        // value is ignored.
                        if (obj.has("overlayLoading")) {
                            String value = obj.getString("overlayLoading");
                            if (value.equals("true")) {
                                CDVBarcodeCaptureActivity.mOverlayImage.setVisibility(View.GONE);
                                CDVBarcodeCaptureActivity.mProgress.show();
                            } else if (value.equals("false")) {
                                CDVBarcodeCaptureActivity.mProgress.hide();
                            }
                        }
                        if (obj.has("overlayStatus")) {
                            String value = obj.getString("overlayStatus");
                            // Shows the success or error drawable in place of the spinner. Any
                            // other status value leaves the overlay unchanged.
                            if (value.equals(SUCCESS)) {
                                CDVBarcodeCaptureActivity.mProgress.hide();
                                CDVBarcodeCaptureActivity.mOverlayImage.setVisibility(View.VISIBLE);
                                CDVBarcodeCaptureActivity.mOverlayImage.setBackgroundResource(mStatusSuccess);
                            } else if (value.equals(ERROR)) {
                                CDVBarcodeCaptureActivity.mProgress.hide();
                                CDVBarcodeCaptureActivity.mOverlayImage.setVisibility(View.VISIBLE);
                                CDVBarcodeCaptureActivity.mOverlayImage.setBackgroundResource(mStatusError);
                            }
                        }
                        if (obj.has("labelText")) {
                            CDVBarcodeCaptureActivity.mLabel.setText(obj.getString("labelText"));
                        }
                        // A bad colour such as "red!" throws IllegalArgumentException. Keys
                        // applied earlier in this block stay applied, and later ones are skipped.
                        if (obj.has("messageColor")) {
                            CDVBarcodeCaptureActivity.mTextView
                                    .setTextColor(Color.parseColor(obj.getString("messageColor")));
                        }
                        if (obj.has("labelColor")) {
                            CDVBarcodeCaptureActivity.mLabel.setTextColor(Color.parseColor(obj.getString("labelColor")));
                        }
                    } catch (JSONException | IllegalArgumentException e) {
                        // Option errors are only logged, and JavaScript receives no error
                        // callback.
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Sends a successful scan result back to JavaScript.
     *
     * @param extras
     *            Bundle extras variable from the result receiver.
     * @param resultIntent
     *            Intent resultIntent variable from startActivityForResult
     *            callback.
     */
    private void processResult(final Bundle extras, final Intent resultIntent) {
        // With neither source there is nothing to report, so nothing is sent.
        if (resultIntent == null && extras == null) {
            return;
        }

        String result = "";
        String format = "";
        // If both sources are given, the Bundle values below overwrite those from the Intent.
        if (resultIntent != null) {
            result = resultIntent.getStringExtra(SCAN_RESULT);
            format = resultIntent.getStringExtra(SCAN_RESULT_FORMAT);
        }
        if (extras != null) {
            result = extras.getString(SCAN_RESULT);
            format = extras.getString(SCAN_RESULT_FORMAT);
        }

        JSONObject obj = new JSONObject();
        try {
            // A missing extra gives a null text or format.
            obj.put(TEXT, result);
            obj.put(FORMAT, format);
            obj.put(CANCELLED, false);
        } catch (JSONException e) {
            // Error we should never reach
            Log.e(TAG, "JSONException: This should never happen");
        }
        PluginResult res = new PluginResult(PluginResult.Status.OK, obj);

        // Keeping the callback allows later scans in the same session to be reported to the same
        // JavaScript callback.
        res.setKeepCallback(true); // cordova plugincommunication class will
        // release the callback reference if
        // this is not kept true
        mCallbackContext.sendPluginResult(res);
    }

    /**
     * Handles the result of the barcode capture activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes, or results arriving with no callback, are ignored.
        if (requestCode == REQUEST_CODE && mCallbackContext != null) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful final result also keeps the callback and leaves mIntent set.
                processResult(null, intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel is reported as a success with cancelled true, which closes the
                // callback.
                JSONObject obj = new JSONObject();
                try {
                    obj.put(TEXT, "");
                    obj.put(FORMAT, "");
                    obj.put(CANCELLED, true);
                } catch (JSONException e) {
                    // Error we should never reach
                    Log.e(TAG, "JSONException: This should never happen");
                }

                mCallbackContext.success(obj);
                // Only this path ends the session, so the next scan request is accepted.
                mIntent = null;
            } else {
                Log.e(TAG, "resultCode: Unexpected error");
                // Unexpected result codes end the callback with an error, but mIntent remains set.
                mCallbackContext.error("resultCode: Unexpected error");
            }
        }
    }

    @Override
    public boolean hasPermisssion() {
        // Returns false at the first permission that is not granted, so every listed permission
        // must be held.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults)
            throws JSONException {
        // One denied permission sends ILLEGAL_ACCESS_EXCEPTION and no scan starts. An empty
        // grantResults array passes this loop.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                mCallbackContext.sendPluginResult(result);
                return;
            }
        }
        // Only request code 0, used by the scan action, goes on to scan with the saved arguments.
        if (requestCode == 0) {
            scan(requestArgs);
        }
    }
}
