package nl.garsafen.smartstores.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: no intent of the app is an SDK sandbox activity, so LocalActivityManager can start
 * the hosted map activities.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Every intent is treated as an ordinary one, whatever context or intent is passed.
        return false;
    }
}
