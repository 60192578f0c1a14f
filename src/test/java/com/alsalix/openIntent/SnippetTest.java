/*
 * Checks the page viewer. It must load the url extra into its WebView, take the title extra as its
 * title and publish itself as Snippet.instance. It must also register its WeChat API under
 * config.xml's app id and offer one share menu item whose selection is reported as handled.
 */
package com.alsalix.openIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnippetTest {
    @Test
    public void showsTheUrlWithItsTitleAndSharesItToWechat() {
        String url = "http://messages.example/Home/Message/view/id/1?UserID=1&FileID=101";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Snippet.class)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("url", url).putExtra("title", "通知 1");
        Snippet snippet = Robolectric.buildActivity(Snippet.class, intent).setup().get();

        // The WebView is the content frame's first child, since setContentView was given it
        // directly.
        WebView page = (WebView) ((ViewGroup) snippet.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("通知 1", snippet.getTitle().toString());
        // onCreate sets the static instance to the activity being created.
        assertSame(snippet, Snippet.instance);
        // the app id of config.xml's wechatappid, the one the Wechat plugin reads
        assertEquals("wx0000000000000000", ReflectionHelpers.getField(snippet.getWxAPI(), "appId"));

        // WeChat is not installed here: the SDK refuses to send, and tapping the item goes on quietly
        MenuItem share = shadowOf(snippet).getOptionsMenu().getItem(0);
        assertEquals("分享到微信", share.getTitle().toString());
        // Selecting the item still returns true though nothing is sent.
        assertTrue(snippet.onOptionsItemSelected(share));
    }
}
