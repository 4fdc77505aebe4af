/*
 * Collects static string helpers that share one application context, which init() sets. When no
 * context is passed, getStr falls back to that context. Before init() has run, getStr returns ""
 * and the song helpers return the raw value. getLocale parses the language string that SpConfig
 * saves, and getLanguageDesc turns the result into the language's own name. The song helpers treat
 * null, blank and the media store's unknown marker the same way.
 */
package com.galrevik.filemanager.utils;

import android.content.Context;
import android.provider.MediaStore;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;

import java.util.List;
import java.util.Locale;

/**
 * String helpers: resource lookup, the saved UI language, and the texts shown for songs.
 */
public class StringUtils {
	/**
	 * Application context kept by init(), for helpers that are called without a context.
	 */
	private static Context sAppContext;

	/**
	 * Keeps the application context, so that getSingerName and getAlbumsName can give localized
	 * texts. The home screen calls it in onCreate.
	 */
	public static void init(Context context) {
		if (context != null) {
			// Keeps the application context rather than the given one, so the static field does
			// not hold a screen alive. When getApplicationContext gives null, the given context is
			// kept instead.
			Context app = context.getApplicationContext();
			sAppContext = (app != null) ? app : context;
		}
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * The string resource in the context's current language. Menu items are matched against
	 * these texts, so the lookup must use the same resources the menu was built from.
	 */
	public static String getStr(Context context, int resId) {
		// With neither a passed context nor one from init(), the result is "" rather than an
		// exception.
		Context ctx = (context != null) ? context : sAppContext;
		if (ctx == null) {
			return "";
		}
		return ctx.getString(resId);
	}

	/**
	 * Joins the toString() of each element with separator between them. A null list gives "".
	 */
	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			// A null separator joins with nothing, so [a, b] gives "ab". Null elements are
			// appended as "null" by StringBuilder.append(Object).
			String sep = (separator == null) ? "" : separator;
			boolean first = true;
			for (Object item : list) {
				if (!first) {
					sb.append(sep);
				}
				sb.append(item);
				first = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a saved language such as "en_US", "en_us", "zh_CN" or "zh_CN_#Hans" (the forms
	 * Locale.toString() gives) into a Locale. The language part is lower-cased and the country
	 * upper-cased, so "en_us" and "en_US" give the same locale.
	 *
	 * @return null for null or an empty string, so the caller keeps the current locale
	 */
	public static Locale getLocale(String language) {
		if (language == null) {
			return null;
		}
		String str = language.trim();
		// Locale.toString() appends "_#script" for locales with a script; only language, country
		// and variant are read.
		int scriptIndex = str.indexOf("_#");
		if (scriptIndex >= 0) {
			str = str.substring(0, scriptIndex);
		}
		// Folds the hyphenated form "en-US" into "en_US" before splitting.
		str = str.replace('-', '_');
		if (str.length() == 0) {
			return null;
		}
		// The limit of 3 keeps any further underscores inside the variant: "de_DE_x_y" gives
		// language "de", country "DE" and variant "x_y".
		String[] parts = str.split("_", 3);
		String lang = parts[0].toLowerCase(Locale.US);
		// A string that starts with "_", such as "_US", splits into an empty language part and
		// gives null.
		if (lang.length() == 0) {
			return null;
		}
		String country = parts.length > 1 ? parts[1].toUpperCase(Locale.US) : "";
		String variant = parts.length > 2 ? parts[2] : "";
		return new Locale(lang, country, variant);
	}

	/**
	 * Name of the saved UI language in that language itself, for example "English (United
	 * States)" or "中文 (中国)". Falls back to the context's current locale when nothing usable is
	 * saved.
	 */
	public static String getLanguageDesc(Context context) {
		Locale locale = getLocale(SpConfig.getLanguage(context));
		if (locale == null) {
			locale = context.getResources().getConfiguration().locale;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// The name is given in the locale's own language, and only its first character is
		// upper-cased, using that locale's rules.
		String desc = locale.getDisplayName(locale);
		// An empty display name falls back to the locale code, such as "en_US", so the substring
		// calls below never get an empty string.
		if (isEmpty(desc)) {
			return locale.toString();
		}
		return desc.substring(0, 1).toUpperCase(locale) + desc.substring(1);
	}

	/**
	 * The artist as shown in song rows: the media store's "&lt;unknown&gt;" and empty values
	 * become a localized "Unknown artist".
	 */
	public static String getSingerName(String singer) {
		return isUnknown(singer) ? getUnknownText(R.string.unknown_singer, singer) : singer;
	}

	/**
	 * The album as shown in song rows: the media store's "&lt;unknown&gt;" and empty values become a
	 * localized "Unknown album".
	 */
	public static String getAlbumsName(String album) {
		return isUnknown(album) ? getUnknownText(R.string.unknown_album, album) : album;
	}

	private static boolean isUnknown(String value) {
		// The value is trimmed first, so " <unknown> " and all-blank values also count as unknown.
		return value == null || value.trim().length() == 0
				|| MediaStore.UNKNOWN_STRING.equals(value.trim());
	}

	/**
	 * Before init() there is no context for the resource, so the raw value (or "") is shown.
	 */
	private static String getUnknownText(int resId, String rawValue) {
		if (sAppContext != null) {
			return sAppContext.getString(resId);
		}
		return rawValue == null ? "" : rawValue;
	}
}
