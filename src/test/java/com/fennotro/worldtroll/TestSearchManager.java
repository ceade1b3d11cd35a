/*
 * Shadow whose getSearchableInfo reads the activity's meta-data and parses the XML resource it
 * names with SearchableInfo's own hidden parser. Any failure to find the activity or the method is
 * thrown to the caller.
 */
package com.fennotro.worldtroll;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

/** Builds an activity's SearchableInfo from its android.app.searchable meta-data, as Android does. */
@Implements(SearchManager.class)
public class TestSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle data = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA).metaData;
        // A missing key reads as 0, so an activity without the entry gets null, as one without any
        // meta-data does.
        if (data == null || data.getInt("android.app.searchable") == 0) {
            return null;
        }
        // getActivityMetaData is not public, so it is looked up by its parameter types and made
        // accessible; being static, it is invoked with a null target.
        Method build = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                Context.class, XmlPullParser.class, ComponentName.class);
        build.setAccessible(true);
        return (SearchableInfo) build.invoke(null, context,
                context.getResources().getXml(data.getInt("android.app.searchable")), name);
    }
}
