/*
 * Rebuilds its whole button row on each setPath. split turns the path into pairs of label and full
 * path, and setPath adds a UrlButton for each, with a separator TextView between neighbours, all
 * inside one horizontal LinearLayout that the scroll view wraps. Each button's tap handler
 * captures its own full path and passes it to the single listener set through setOnClickListener.
 * The chosen text style is stored so that buttons made later use it too.
 */
package com.galrevik.filemanager.ui.directory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevik.filemanager.core.TGlobalPath;
import com.galrevik.filemanager.ui.customview.UrlButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a path as a row of buttons, one per folder from the root of its storage down to the
 * folder itself, e.g. "/ › storage › emulated › 0 › Download". Tapping a button hands that
 * folder's full path to the OnClickListener. The row scrolls sideways and keeps its end in view.
 */
public class PathBar extends HorizontalScrollView {
    private static final String TAG = "PathBar";

    private static final String SEPARATOR = "\u203A";

    /**
     * Hears taps on the path's buttons.
     */
    public interface OnClickListener {
        /**
         * @param path
         *            the full path of the folder whose button was tapped
         */
        void onClick(String path);
    }

    private LinearLayout mContainer;
    private OnClickListener mListener;
    /**
     * 0 means no style has been set; newButton and newSeparator then keep their defaults.
     */
    private int mTextStyle = 0;

    public PathBar(Context context) {
        super(context);
        init(context);
    }

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PathBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container wraps its content in width, so it can grow wider than the bar and be
        // scrolled; it takes the full height.
        addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * The text appearance of the buttons, e.g. a smaller one in dialogs. Applies to the buttons
     * shown now and later.
     */
    public void setTextStyle(int styleResId) {
        mTextStyle = styleResId;
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            // UrlButton gets its own single-argument setTextAppearance; other TextViews, which are
            // the separators, get the one that takes a Context.
            if (child instanceof UrlButton) {
                ((UrlButton) child).setTextAppearance(styleResId);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextAppearance(getContext(), styleResId);
            }
        }
    }

    /**
     * Shows path, a local path or a storage URL such as "smb://host/share/dir".
     */
    public void setPath(String path) {
        // The old buttons are removed first, so a null path leaves the bar empty.
        mContainer.removeAllViews();
        if (path == null) {
            return;
        }

        List<String[]> segments = split(path);
        for (int i = 0; i < segments.size(); i++) {
            // Separators go only between buttons, never before the root or after the last folder.
            if (i > 0) {
                mContainer.addView(newSeparator());
            }
            mContainer.addView(newButton(segments.get(i)[0], segments.get(i)[1]));
        }

        // The scroll to the right end is posted so it runs after this call, once the new buttons
        // can be measured, and not against the old row width.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private UrlButton newButton(String label, final String path) {
        UrlButton button = new UrlButton(getContext());
        button.setText(label);
        button.setTag(path);
        if (mTextStyle != 0) {
            button.setTextAppearance(mTextStyle);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(path);
                }
            }
        });
        return button;
    }

    private TextView newSeparator() {
        TextView separator = new TextView(getContext());
        separator.setText(SEPARATOR);
        if (mTextStyle != 0) {
            separator.setTextAppearance(getContext(), mTextStyle);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        separator.setLayoutParams(lp);
        separator.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return separator;
    }

    /**
     * The buttons of path as {label, full path} pairs, root first. A local root is "/"; a URL's
     * root is its prefix and host ("smb://host/"), labelled without the user part.
     */
    static List<String[]> split(String path) {
        List<String[]> segments = new ArrayList<String[]>();
        TGlobalPath globalPath = new TGlobalPath(path);
        String prefix = globalPath.getPrefix();
        String realPath = globalPath.getRealPath();

        String root;
        String rootLabel;
        if (prefix == null) {
            root = "/";
            rootLabel = "/";
        } else {
            // The root keeps the authority as written (with any user part), so a tap on it opens
            // the same storage.
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String authority = slash < 0 ? rest : rest.substring(0, slash);
            root = prefix + authority + "/";
            String host = globalPath.getHost();
            rootLabel = host != null ? prefix + host : prefix;
        }
        segments.add(new String[] { rootLabel, root });

        // Each folder's full path is the one before it plus its name, so each button extends the
        // path of the previous one.
        StringBuilder current = new StringBuilder(root);
        for (String name : realPath.split("/")) {
            // Empty pieces from leading, doubled or trailing slashes are skipped, so they make no
            // buttons.
            if (name.length() == 0) {
                continue;
            }
            // The root always ends with a slash, and later names need one added; e.g. root "/"
            // plus "storage" gives "/storage", then "/storage/emulated".
            if (current.charAt(current.length() - 1) != '/') {
                current.append('/');
            }
            current.append(name);
            segments.add(new String[] { name, current.toString() });
        }
        return segments;
    }
}
