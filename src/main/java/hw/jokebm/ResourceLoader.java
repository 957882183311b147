package hw.jokebm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds the app's own layouts, drawables and ids by name, so the SDK needs no R class.
 */
public class ResourceLoader {
    private final Context context;

    private ResourceLoader(Context context) {
        this.context = context;
    }

    public static ResourceLoader getInstance(Context context) {
        return new ResourceLoader(context);
    }

    /** Inflates a layout given as its file name, e.g. "x.xml". */
    public View inflateLayout(String fileName) {
        return LayoutInflater.from(context).inflate(identifier(fileName, "layout"), null);
    }

    /** The drawable of that file name, or null when the app has none. */
    public Drawable loadDrawable(String fileName) {
        int id = identifier(fileName, "drawable");
        return id == 0 ? null : context.getDrawable(id);
    }

    public View findViewByName(View root, String idName) {
        return root.findViewById(identifier(idName, "id"));
    }

    private int identifier(String name, String type) {
        if (name.endsWith(".xml")) {
            name = name.substring(0, name.length() - ".xml".length());
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
