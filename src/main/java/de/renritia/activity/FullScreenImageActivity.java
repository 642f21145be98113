/*
 * Shows one cached image across the whole screen, with the system bars hidden. onCreate reads a
 * file name and folder from the launching intent and asks ImageCache whether that image exists.
 * Only when it does are the system bars hidden through toggleImmersiveMode and the loaded bitmap
 * put into the image view. Otherwise the bare layout stays on screen with the bars visible.
 */
package de.renritia.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import base.BaseActivity;
import core.ImageCache;
import de.hcsteinheim.app.R;
import app.calendar.DebugLog;

public class FullScreenImageActivity extends BaseActivity {
	private ImageView imageView;
	
	/**
	 * Each flag is flipped with XOR rather than set, so a second call restores the bars. Whether
	 * the immersive-sticky bit is currently set only chooses the log message.
	 */
	public void toggleImmersiveMode() {
        // The system UI visibility calls used below do not exist before this API level, so older
        // devices keep their bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;

        View view = this.getWindow().getDecorView();
        int uiOptions = view.getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // OR-ing the flag into the value leaves it unchanged only when that bit is already set, so
        // this is a bit-present test.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            DebugLog.log(this, "fullScreen", "Turning immersive mode mode off.");
        } else {
            DebugLog.log(this, "fullScreen", "Turning immersive mode mode on.");
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode: Backward compatible to KitKat.
        // All three flags are toggled together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // The flags flipped for every supported level are applied in a single call.
        this.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		this.setContentView(R.layout.activity_fullscreen_image);

		final String fileName = getIntent().getStringExtra("filename");
		final String folder = getIntent().getStringExtra("folder");

		// If the image is missing, the method returns before immersive mode and bitmap loading,
		// leaving the empty layout.
		if (!ImageCache.hasImage(fileName, folder)) {
			return;
		}

		toggleImmersiveMode();
		
		imageView = this.findViewById(R.id.image);
		Bitmap image = ImageCache.loadImage(fileName, folder);
		imageView.setImageBitmap(image);
	}
}
