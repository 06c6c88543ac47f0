/*
 * Intercepts each link clicked in a WebView and decides where it goes. URLs that
 * GOInternalUrlHelper maps to an intent open inside the app. tel, sms, mailto, http and https
 * links leave the app through ACTION_VIEW after being reported to GOMetricsManager, and links with
 * any other scheme are dropped. A mail to the support address gets a prefilled subject and a body
 * with device and version diagnostics.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.Locale;

public class GOHtmlContentWebClient extends WebViewClient {

    public static final String SUPPORT_MAIL = "support@helpdesk.example";
    public static final String ANDROID_SUBJECT = "%s (Android)";
    /**
     * The placeholders are, in order: manufacturer, model, device, OS release, display build, app
     * version name, framework version, data version, and the stored user id. The user id follows
     * the data version's trailing <br /> directly.
     */
    public static final String SUPPORT_MAIL_CONTENT = "<br /><br />--<br />%s %s (%s) - %s (%s)<br />App: %s<br />goevent: %s<br />%s%s";

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Intent intent;
        final Context context = view.getContext();

        // Internal URLs take precedence over every scheme check below.
        Intent internalIntent = GOInternalUrlHelper.getIntent(context, url);

        if (internalIntent != null) {
            intent = internalIntent;
        } else if (!GOHtmlContentWebClient.isOtherLinkAvailable(url)) {
            intent = null;
        } else {
            intent = null;
            boolean isExternalOpenValid = false;
            // check if tel or sms or mailto
            if (url.startsWith("tel:")) {
                GOMetricsManager.from(context).sendEvent("external_phone", "open", url, null);
                isExternalOpenValid = true;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url.startsWith("sms:")) {
                GOMetricsManager.from(context).sendEvent("external_sms", "open", url, null);
                isExternalOpenValid = true;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url.startsWith("mailto:")) {
                // The whole rest of the URL is compared, so a mailto carrying a query such as
                // ?subject=x does not match the support address and opens as a plain mail link.
                final String mail = url.substring("mailto:".length());
                if (mail.equals(SUPPORT_MAIL)) {
                    final String subject = String.format(Locale.US, ANDROID_SUBJECT, GOTextManager.from(context).getString(1));
                    // Empty device fields become "#", and Html.fromHtml turns the <br /> tags into
                    // line breaks in the mail body.
                    final Spanned text = Html.fromHtml(String.format(
                            Locale.US,
                            SUPPORT_MAIL_CONTENT,
                            TextUtils.isEmpty(android.os.Build.MANUFACTURER) ? "#" : android.os.Build.MANUFACTURER,
                            TextUtils.isEmpty(android.os.Build.MODEL) ? "#" : android.os.Build.MODEL,
                            TextUtils.isEmpty(android.os.Build.DEVICE) ? "#" : android.os.Build.DEVICE,
                            TextUtils.isEmpty(android.os.Build.VERSION.RELEASE) ? "#" : android.os.Build.VERSION.RELEASE,
                            TextUtils.isEmpty(android.os.Build.DISPLAY) ? "#" : android.os.Build.DISPLAY,
                            GOAppInfo.getProjectVersionName(context),
                            GOAppInfo.getProductVersionName(),
                            GOAppInfo.getDataVersion(context),
                            context.getSharedPreferences("goevent", Context.MODE_PRIVATE).getString(GOUtils.getGcUserIdKey(), "")
                    ));
                    
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject); 
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                GOMetricsManager.from(context).sendEvent("external_email", "open", url, null);
                isExternalOpenValid = true;
            } 
            
            // Only http and https links reach this point without the flag set.
            if (!isExternalOpenValid) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            if (!isExternalOpenValid && intent != null) {
                // Web links are recorded as a view under /external/ with the URL encoded, while
                // tel, sms and mailto links were recorded as events.
                GOMetricsManager.from(context).sendView(String.format(Locale.US, "/external/%s", GOMetricsManager.encodeUrlTheMetricsWay(url)));
            }
        }

        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                GCToastUtils.showShortToast(context, GOTextManager.from(context).getString(112), "ERROR_DEFAULT");
            }
        }

        // Returning true in every branch keeps the WebView from loading any URL itself.
        return true;
    }
    
    /**
     * A null URL gives false. Prefixes are matched case-sensitively, so "HTTP:" is rejected.
     */
    public static boolean isOtherLinkAvailable(final String url) {
        return url != null
                && (url.startsWith("tel:")
                || url.startsWith("sms:")
                || url.startsWith("mailto:")
                || url.startsWith("http:")
                || url.startsWith("https:"));
    }
}
