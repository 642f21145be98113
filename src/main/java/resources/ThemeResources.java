package resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/** Theme attributes and named colour resources. */
public class ThemeResources {
	/** The attribute's value in the context's theme, or null when the theme has none. */
	public static TypedValue resolve(Context context, int attributeId) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attributeId, value, true) ? value : null;
	}

	/** The colour resource of that name, else the colour of the attribute type. */
	public static int resolveColor(Context context, int type, String typeName) {
		int id = context.getResources().getIdentifier(typeName, "color", context.getPackageName());
		if (id != 0)
			return ContextCompat.getColor(context, id);
		TypedValue value = resolve(context, type);
		return value != null ? value.data : 0;
	}

	public static int resolveViewColor(View view, int attributeId) {
		TypedValue value = resolve(view.getContext(), attributeId);
		return value != null ? value.data : 0;
	}
}
