package core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.calendar.DebugLog;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import model.Background;
import sync.ServerRequest;

/** Images of the data server, kept in the app's files; the views read only the cached ones. */
public class ImageCache {
	public static final String FOLDER = "images";

	private static File file(String name, String folder) {
		return new File(new File(Application.getInstance().getFilesDir(), folder), name);
	}

	public static boolean hasImage(String file, String folder) {
		return file != null && !file.isEmpty() && file(file, folder).isFile();
	}

	public static Bitmap loadImage(String file, String folder) {
		return hasImage(file, folder) ? BitmapFactory.decodeFile(file(file, folder).getPath()) : null;
	}

	public static Bitmap getBitmap(String name) {
		return loadImage(name, FOLDER);
	}

	/** Downloads an image into the cache unless it is there; off the main thread. */
	public static void fetch(String name, boolean reload) {
		if (name == null || name.isEmpty() || (!reload && hasImage(name, FOLDER)))
			return;
		try {
			byte[] data = ServerRequest.getBytes(String.format(
					Application.getInstance().getString(R.string.image_url), name));
			File target = file(name, FOLDER);
			target.getParentFile().mkdirs();
			File part = new File(target.getPath() + ".part");
			try (FileOutputStream out = new FileOutputStream(part)) {
				out.write(data);
			}
			part.renameTo(target);
		} catch (IOException exc) {
			DebugLog.log(ImageCache.class, "fetch", name + ": " + exc);
		}
	}

	/** Shows the cached image in the view, or hides the view when there is none. */
	public static void setImage(View root, int viewId, String name) {
		ImageView view = root.findViewById(viewId);
		if (view == null)
			return;
		Bitmap bitmap = getBitmap(name);
		view.setImageBitmap(bitmap);
		view.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
	}

	public static void loadImage(Activity activity, int viewId, String name) {
		setImage(activity.getWindow().getDecorView(), viewId, name);
	}

	public static void setWatermark(Activity activity, int viewId, Background background) {
		loadImage(activity, viewId, background != null ? background.image : null);
	}
}
