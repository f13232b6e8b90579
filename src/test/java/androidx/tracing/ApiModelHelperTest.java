/*
 * Checks under Robolectric that the ApiModelHelper wrappers it calls build their platform objects
 * from the values given, or run their call without throwing.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobInfo;
import android.content.Context;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {
    @Test
    public void eachWrapperBuildsItsObjectOrMakesItsCall() {
        Uri uri = Uri.parse("content://media/external/images/media");
        int flags = JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS;
        // The trigger must return the same Uri and flag bits it was built with.
        JobInfo.TriggerContentUri trigger = ApiModelHelper.newTriggerContentUri(uri, flags);
        assertEquals(uri, trigger.getUri());
        assertEquals(flags, trigger.getFlags());
        // These builders are only checked to build a non-null object.
        assertNotNull(ApiModelHelper.newGetTopicsRequestBuilder().build());
        assertNotNull(ApiModelHelper.newTracingConfigBuilder().build());
        // A null ports argument is accepted, and the data string comes back unchanged.
        assertEquals("hello", ApiModelHelper.newWebMessage("hello", null).getData());
        ApiModelHelper.doNothing();

        Context context = RuntimeEnvironment.getApplication();
        int[] attrs = {android.R.attr.orientation};
        // The attribute-saving wrappers get real views, a one-attribute array, a null
        // AttributeSet, a TypedArray for those attributes, and zero for both default style
        // arguments; passing means nothing threw.
        ApiModelHelper.saveRecyclerViewAttributeData(new RecyclerView(context), context, attrs, null,
                context.obtainStyledAttributes(attrs), 0, 0);
        ApiModelHelper.saveViewPager2AttributeData(new ViewPager2(context), context, attrs, null,
                context.obtainStyledAttributes(attrs), 0, 0);
    }
}
