/*
 * Serves as the application base: onCreate publishes the running instance for static access,
 * static helpers check emails, format and normalize phone numbers and read the expiry preference,
 * and one background TaskRunner is tracked together with a blocking progress dialog. runThreadTask
 * starts a task with its dialog, attachThreadTask moves the callback and dialog to a new context,
 * and dismissProgress or reset ends them. Subclasses supply the signing and security flags,
 * certificate, constants and key providers and view setup, and a media Uri and Bitmap are held on
 * the instance.
 */
package com.meltaria.ztextcore.core;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.meltaria.ztextcore.core.crypto.CertificateResolver;
import com.meltaria.ztextcore.core.crypto.NamedProvider;
import com.meltaria.ztextcore.core.keystore.KeyProvider;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskRunner;
import com.meltaria.ztextcore.core.ui.ConversationItem;
import com.ts.common.SessionCache;
import com.ts.mms.PartCache;
import com.ts.mms.PduCache;
import com.ts.mms.ThreadCache;

public abstract class MmsApp extends Application {

    private static final String tag = MmsApp.class.getSimpleName();

    /**
     * Null until onCreate runs; static code such as KeyStoreManager's provider lookup depends on
     * it being set first.
     */
    private static MmsApp instance = null;
    private static final Object lock = new Object();

    public static MmsApp getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /**
     * Only coloredView is recolored: it gets the focused color while watchedView has focus and
     * the unfocused color after focus is lost.
     */
    public final void linkFocusColor(final View watchedView, final View coloredView) {
        watchedView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    coloredView.setBackgroundColor(getResources().getColor(ColorIds.focusedColor));
                    return;
                }
                coloredView.setBackgroundColor(getResources().getColor(ColorIds.unfocusedColor));
            }
        });
    }

    public static boolean isValidEmail(String email) {
        int len = email.length();
        int first = email.indexOf('@');
        int last = email.lastIndexOf('@');
        return (first <= 0 || first != last) ? false : last + 1 < email.indexOf('.', last + 1) && email.indexOf('.', last + 1) <= email.lastIndexOf('.') && email.lastIndexOf('.') < len - 1;
    }

    /**
     * Only exactly ten characters are split 3-3-4, e.g. "5551234567" becomes "555-123-4567"; any
     * other length is returned unchanged, and null throws.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber.length() == 10) {
            return new StringBuilder(phoneNumber.substring(0, 3)).append("-").append(phoneNumber.substring(3, 6)).append("-").append(phoneNumber.substring(6, 10)).toString();
        }
        return phoneNumber;
    }

    /**
     * Keeps digits only and, when there are ten or more, the last ten: "+1 (555) 123-4567" gives
     * "15551234567", then "5551234567". Null gives an empty string; shorter results stay as they
     * are.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        String ph = "";
        if (phoneNumber != null) {
            try {
                ph = phoneNumber.replaceAll("\\D", "");
                if (ph.length() >= 10) {
                    ph = ph.substring(ph.length() - 10, ph.length());
                }
            } catch (Exception e) {
            }
        }
        return ph == null ? "" : ph;
    }

    /**
     * A missing preference or any stored text matching no listed name yields NotSet.
     */
    public static ExpireTime getExpireTime(Context context) {
        ExpireTime result = ExpireTime.NotSet;
        String v = PreferenceManager.getDefaultSharedPreferences(context).getString("SentSecureMessageExpireTimePreference", ExpireTime.NotSet.name());
        if (v.equals(ExpireTime.FiveMinutes.name())) {
            result = ExpireTime.FiveMinutes;
        } else if (v.equals(ExpireTime.OneHour.name())) {
            result = ExpireTime.OneHour;
        } else if (v.equals(ExpireTime.OneDay.name())) {
            result = ExpireTime.OneDay;
        } else if (v.equals(ExpireTime.OneWeek.name())) {
            result = ExpireTime.OneWeek;
        } else if (v.equals(ExpireTime.None.name())) {
            result = ExpireTime.None;
        }
        return result;
    }

    /**
     * State of the single tracked task; progressTitle and progressMessage outlive the dialog so it
     * can be rebuilt.
     */
    private TaskRunner taskRunner = null;
    private ProgressDialog progressDialog = null;
    private String progressTitle = null;
    private String progressMessage = null;

    /**
     * Title and message are kept so attachThreadTask can rebuild the dialog on another context. A
     * null title closes any current dialog and shows none.
     */
    private void showProgress(Context context, String title, String message) {
        this.progressTitle = title;
        this.progressMessage = message;
        // Failures while dismissing are ignored so a new dialog can still be built.
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        this.progressDialog = null;
        if (this.progressTitle != null) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setTitle(this.progressTitle);
            this.progressDialog.setMessage(this.progressMessage);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }

    /**
     * Does nothing when no task was started or after reset; otherwise the running task reports to
     * callback and the last title and message are shown again on context.
     */
    public final void attachThreadTask(TaskCallback callback, Context context) {
        if (this.taskRunner != null) {
            this.taskRunner.setCallback(callback);
            showProgress(context, this.progressTitle, this.progressMessage);
        }
    }

    /**
     * Hides the dialog but keeps taskRunner, title and message, so a later attachThreadTask shows
     * it again.
     */
    public final void dismissProgress() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        this.progressDialog = null;
    }

    /**
     * Detaching the callback first leaves the running task nothing to report to; afterwards
     * attachThreadTask does nothing until runThreadTask is called again.
     */
    public final void reset() {
        if (this.taskRunner != null) {
            this.taskRunner.setCallback(null);
        }
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        this.taskRunner = null;
        this.progressDialog = null;
        this.progressTitle = null;
        this.progressMessage = null;
    }

    /**
     * The dialog is shown before the task starts. A null title starts the task with no dialog.
     */
    public final void runThreadTask(TaskCallback callback, Context context, String title, String message) {
        showProgress(context, title, message);
        // Each call replaces taskRunner, so attach, dismiss and reset act only on the latest task.
        this.taskRunner = new TaskRunner();
        this.taskRunner.start(callback);
    }

    public abstract boolean isSigned();

    public abstract boolean isSecure();

    public abstract String getProviderName();

    public abstract CertificateResolver getCertificateResolver();

    public abstract NamedProvider getConstantsProvider();

    public abstract KeyProvider getKeyProvider();

    private Uri mediaUri;

    public final Uri getMediaUri() {
        return mediaUri;
    }

    public final void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    private Bitmap mediaBitmap;

    public final Bitmap getMediaBitmap() {
        return mediaBitmap;
    }

    public final void setMediaBitmap(Bitmap mediaBitmap) {
        this.mediaBitmap = mediaBitmap;
    }

    /**
     * Static, so it runs without an instance; clears the session, PDU, part and thread caches and
     * the decrypted message cache.
     */
    public static void clearCaches() {
        SessionCache.clear();
        PduCache.clear();
        PartCache.clear();
        ThreadCache.clear();
        ConversationItem.clearDecryptedMessageItemCache();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getInstance returns this object from here on.
        instance = this;
    }

    public abstract void setupView(View view);
}
