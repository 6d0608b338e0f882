package com.motorola.messaging.composer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.motorola.messaging.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for annotating a CharSequence with spans to convert textual Smiley (:-)) to graphical
 * ones.
 */
public class SmileyParser {
    private final Context mContext;
    private final String[] mSmileyStrings;
    private final Pattern mPattern;
    private IconsCache mIconsCache;
    private static SmileyParser sInstance;

    /**
     * Returns null until init has been called.
     */
    public static SmileyParser getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new SmileyParser(context);
    }

    private SmileyParser(Context context) {
        mContext = context;
        mSmileyStrings = mContext.getResources().getStringArray(R.array.default_smiley_texts);
        mPattern = buildPattern();
        mIconsCache = new IconsCache(mContext);
    }

    /**
     * Pattern.quote makes each smiley match literally. Alternatives are tried in array order, so a
     * shorter smiley listed before a longer one with the same prefix wins at that position. An
     * empty array leaves just ")", which Pattern.compile rejects.
     */
    private Pattern buildPattern() {
        // Set the StringBuilder capacity with the assumption that the average
        // smiley is 3 characters long.
        StringBuilder patternString = new StringBuilder(mSmileyStrings.length * 4);

        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        patternString.append('(');
        for (String s : mSmileyStrings) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    public CharSequence parseSmileysFromText(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);

        // Find all occurrences of the smiley text in the given text
        // and add image spans based on the position pattern.
        while (matcher.find()) {
            // Every match is one of the array entries, because the pattern is built only from
            // them, so this loop always stops inside the array. Its index selects the icon at the
            // same position.
            int smilePos = 0;
            int longestSmiley = mSmileyStrings.length;
            for (; smilePos < longestSmiley; smilePos++) {
                if (matcher.group().equals(mSmileyStrings[smilePos]))
                    break;
            }

            Drawable smileyDrawable = mIconsCache.get(smilePos);
            ImageSpan span = new ImageSpan(smileyDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
            // Put appropriate image span at the given position
            builder.setSpan(span, matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * Icons are indexed the same way as default_smiley_texts, so both arrays must list smileys in
     * the same order. Soft references let unused drawables be collected; they are reloaded on the
     * next request.
     */
    private static class IconsCache {
        private final TypedArray mSmileyIcons;
        private Map<Integer, SoftReference<Drawable>> mCache = new HashMap<Integer, SoftReference<Drawable>>();

        IconsCache(Context context) {
            mSmileyIcons = context.getResources().obtainTypedArray(
                    R.array.default_smiley_resource_ids);

        }

        Drawable get(int position) {
            Drawable smileyDrawable = null;
            SoftReference<Drawable> ref = mCache.get(position);
            if (ref != null) {
                smileyDrawable = ref.get();
            }

            if (smileyDrawable == null) {
                // A drawable's bounds start empty. Without setBounds, the image span would draw
                // nothing.
                smileyDrawable = mSmileyIcons.getDrawable(position);
                // Bound the drawable to its intrinsic size
                smileyDrawable.setBounds(0, 0, smileyDrawable.getIntrinsicWidth(), smileyDrawable.getIntrinsicHeight());
                // The same drawable instance is reused for every span that shows this smiley.
                mCache.put(position, new SoftReference<Drawable>(smileyDrawable));
            }
            return smileyDrawable;
        }
    }
}
