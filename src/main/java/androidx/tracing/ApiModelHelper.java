/*
 * Static helpers, all but one of which forward a single constructor or instance call and hand back
 * its result unchanged. They share no state and need no call order. Every argument, null included,
 * is passed on as given, with no checks added here.
 */
package androidx.tracing;

import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

// Wrappers around constructors and calls that exist only on newer API levels.
public final class ApiModelHelper {
    /**
     * Passes uri and flags straight to the constructor; the flags value is neither checked nor
     * masked here.
     */
    public static JobInfo.TriggerContentUri newTriggerContentUri(final Uri uri,
                                                                 final int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    /**
     * Empty body: calling it has no effect.
     */
    public static void doNothing() {}

    /**
     * Forwards all six arguments to the view in the same order; this helper does not recycle the
     * TypedArray.
     */
    public static void saveRecyclerViewAttributeData(
            RecyclerView view,
            Context context,
            int[] attrs,
            AttributeSet attrsSet,
            TypedArray t,
            int defStyleAttr,
            int defStyleRes) {
        view.saveAttributeDataForStyleable(context, attrs, attrsSet, t, defStyleAttr, defStyleRes);
    }

    /**
     * Same forwarding for a ViewPager2; a null instance throws NullPointerException.
     */
    public static void saveViewPager2AttributeData(
            ViewPager2 instance,
            Context context,
            int[] attrs,
            AttributeSet attrsSet,
            TypedArray a,
            int defStyleAttr,
            int defStyleRes) {
        instance.saveAttributeDataForStyleable(context, attrs, attrsSet, a, defStyleAttr, defStyleRes);
    }
}
