package com.torlaren.minhang.yuan.ui.emotion;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;

/**
 * The emoji and character sets of the expression panel, and the drawing of emoji in text.
 * Type 5 is the emoji set: its input key is "0x" and the hexadecimal code point (the publish
 * screens turn it back into the character), its picker icon is drawable input_&lt;code point&gt;.
 * In text each emoji code point with a drawable i&lt;code point&gt; is drawn as that image.
 * Type 3 is the character set: its key and label are the text inserted as typed.
 */
public class EmotionManager {

    public static final int TYPE_CHAR = 3;
    public static final int TYPE_EMOJI = 5;

    private static final int[] EMOJI = {
            128513, 128514, 128515, 128517, 128519, 128520, 128522, 128525, 128526, 128534, 128541, 128545, 128560,
            128563, 128567, 128581, 128582, 128583, 128584, 128585, 128586, 128588, 128591, 128509,
            127744, 127746, 127748, 127751, 127752, 127756, 127758, 127774, 127775, 127796, 127797, 127799, 127800,
            127801, 127802, 127806, 127808, 127809, 127815, 127817, 127818, 127819, 127825, 127826, 127829, 127834,
            127836, 127839, 127841, 127847, 127853, 127856, 127861, 127863, 127867, 127872, 127873, 127874, 127875,
            127876, 127877, 127878, 127880, 127881, 127906, 127908, 127911, 127912, 127914, 127919, 127920, 127931,
            127934, 127935, 127936, 127939, 127940, 127946, 127975, 127978, 127984, 128013, 128014, 128018, 128020,
            128024, 128025, 128032, 128034, 128047, 128051, 128052, 128053, 128055, 128056, 128060, 128075, 128077,
            128079, 128081, 128089, 128096, 128106, 128107, 128111, 128112, 128115, 128119, 128124, 128129, 128131,
            128132, 128133, 128137, 128142, 128144, 128145, 128148, 128152, 128159, 128163, 128164, 128168, 128170,
            128176, 128185, 128192, 128204, 128213, 128222, 128226, 128236, 128242, 128246, 128250, 128260, 128267,
            128273, 128287, 128288, 128290, 128296, 128299, 128305, 128336, 128339, 128344
    };

    private static final String[] CHARS = {
            "^_^", "^o^", "-_-", "T_T", ">_<", "=_=", "@_@", "o_O", "^3^", "*^_^*",
            "(^_^)/", "(>_<)", "(T_T)", "(-_-)zzz", "(*^_^*)", "(=^_^=)", "(^o^)/", "(-_-#)", "o(^_^)o", "(~_~)",
            "\u2606", "\u2605", "\u2661", "\u2665", "\u266A", "\u263A", "\u2600", "\u2601", "\u2602", "\u2603"
    };

    private static final SparseIntArray sInputIcons = new SparseIntArray();
    private static final SparseIntArray sTextIcons = new SparseIntArray();
    private static boolean sInitialized;

    /** Looks the emoji drawables up once; callers may also rely on the first use doing it. */
    public static synchronized void initial() {
        if (sInitialized || HztApp.context == null) {
            return;
        }
        Resources res = HztApp.context.getResources();
        String pkg = HztApp.context.getPackageName();
        for (int cp : EMOJI) {
            sInputIcons.put(cp, res.getIdentifier("input_" + cp, "drawable", pkg));
        }
        // The text icons cover the emoji blocks U+1F300..U+1F64F.
        for (int cp = 0x1F300; cp <= 0x1F64F; cp++) {
            int id = res.getIdentifier("i" + cp, "drawable", pkg);
            if (id != 0) {
                sTextIcons.put(cp, id);
            }
        }
        sInitialized = true;
    }

    public static int getCount(int type) {
        if (type == TYPE_EMOJI) {
            return EMOJI.length;
        }
        return type == TYPE_CHAR ? CHARS.length : 0;
    }

    public static String getinputKey(int type, int index) {
        if (type == TYPE_CHAR) {
            return CHARS[index];
        }
        return "0x" + Integer.toHexString(EMOJI[index]).toUpperCase();
    }

    public static int getResId(int type, int index) {
        initial();
        return type == TYPE_EMOJI ? sInputIcons.get(EMOJI[index]) : 0;
    }

    public static String getResString(int index) {
        return CHARS[index];
    }

    /** The text with every emoji that has an icon drawn as that icon, sized to the text. */
    public static SpannableString buildExpression(CharSequence content, float textSize) {
        SpannableString sp = new SpannableString(content == null ? "" : content);
        addIcons(sp, 0, sp.length(), textSize);
        return sp;
    }

    /** Draws the emoji between start and end of text as icons. */
    static void addIcons(Spannable text, int start, int end, float textSize) {
        initial();
        if (sTextIcons.size() == 0) {
            return;
        }
        Resources res = HztApp.context.getResources();
        int size = Math.round(textSize * 1.2f);
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(text, i);
            int len = Character.charCount(cp);
            int id = sTextIcons.get(cp);
            if (id != 0) {
                Drawable d = res.getDrawable(id);
                d.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += len;
        }
    }

    /** Sets content on the view with its emoji drawn as icons. */
    public static void dealContent(TextView view, CharSequence content) {
        view.setText(buildExpression(content, view.getTextSize()));
    }
}
