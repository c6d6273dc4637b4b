// Stand-in: Robolectric has no NativeActivity. Its onCreate looks the library up through a
// BaseDexClassLoader, which Robolectric lacks; this shadow runs Activity's own onCreate only,
// since MainActivity has already loaded the library. Registered in robolectric.properties.
package com.quatato.lightgate

import android.app.Activity
import android.app.NativeActivity
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(NativeActivity::class)
class ShadowNativeActivity : ShadowActivity() {
    @Implementation
    protected fun onCreate(savedInstanceState: Bundle?) {
        // Unlike the real NativeActivity.onCreate, which also takes the window's surface and input
        // queue and starts the native code, this shadow does none of that, so no native surface or
        // input callbacks happen in these tests.
        reflector(ActivityOnCreate::class.java, realActivity).onCreate(savedInstanceState)
    }

    @ForType(Activity::class)
    interface ActivityOnCreate {
        @Direct
        fun onCreate(savedInstanceState: Bundle?)
    }
}
