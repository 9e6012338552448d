package valrevio.fileexplorer;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host setting: Robolectric refuses every implicit service intent, where Android refuses one only
 * for apps that target Lollipop or later. This applies Android's rule, so the app (target 19)
 * binds its licence plug-in as it does on a device.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// Below Lollipop the check is skipped and implicit service intents pass. From Lollipop on,
		// Robolectric's own check still applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
