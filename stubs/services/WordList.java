/*
 * Unlike a translation model, this knows only Russian and Vietnamese, in either direction; any
 * other pair, or the same language on both sides, throws IllegalArgumentException, and words
 * outside the list pass through unchanged. Only whole phrases bounded by non-letters are replaced,
 * and longer phrases are tried first, so "доброе утро" wins over "утро".
 */
package services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a translation model, shared by the translation server stand-in and the on-device
 * translation stand-in: a small Russian-Vietnamese word list, translated phrase by phrase (longest
 * first); unknown words stay as they are.
 */
public final class WordList {

    private static final String[][] PAIRS = {
            {"привет", "xin chào"}, {"доброе утро", "chào buổi sáng"}, {"спасибо", "cảm ơn"},
            {"пожалуйста", "làm ơn"}, {"да", "vâng"}, {"нет", "không"}, {"я", "tôi"},
            {"ты", "bạn"}, {"друг", "bạn bè"}, {"мы", "chúng tôi"}, {"он", "anh ấy"},
            {"она", "cô ấy"}, {"люблю", "yêu"}, {"хорошо", "tốt"}, {"плохо", "tệ"},
            {"день", "ngày"}, {"ночь", "đêm"}, {"утро", "buổi sáng"}, {"вода", "nước"},
            {"еда", "thức ăn"}, {"дом", "nhà"}, {"город", "thành phố"}, {"кошка", "con mèo"},
            {"собака", "con chó"}, {"книга", "sách"}, {"мама", "mẹ"}, {"папа", "bố"},
            {"где", "ở đâu"}, {"это", "đây là"}, {"большой", "lớn"}, {"маленький", "nhỏ"},
            {"новый", "mới"}, {"красивый", "đẹp"}, {"сегодня", "hôm nay"}, {"завтра", "ngày mai"},
            {"время", "thời gian"}, {"работа", "công việc"}, {"школа", "trường học"},
            {"язык", "ngôn ngữ"}, {"русский", "tiếng Nga"}, {"вьетнамский", "tiếng Việt"},
            {"и", "và"}, {"в", "ở"}, {"море", "biển"}, {"чай", "trà"}, {"кофе", "cà phê"},
    };

    private static final Map<String, Pattern> PATTERNS = new HashMap<>();
    private static final Map<String, Map<String, String>> DICTIONARIES = new HashMap<>();

    static {
        for (int side = 0; side < 2; side++) {
            String lang = side == 0 ? "ru" : "vi";
            Map<String, String> dictionary = new HashMap<>();
            List<String> phrases = new ArrayList<>();
            for (String[] pair : PAIRS) {
                dictionary.put(pair[side], pair[1 - side]);
                phrases.add(Pattern.quote(pair[side]));
            }
            phrases.sort((a, b) -> b.length() - a.length());
            DICTIONARIES.put(lang, dictionary);
            PATTERNS.put(lang, Pattern.compile("(?<!\\p{L})(" + String.join("|", phrases) + ")(?!\\p{L})",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
    }

    private WordList() {
    }

    /**
     * Translates text from source to target ("ru" or "vi"); a capitalised phrase gives a
     * capitalised translation.
     */
    public static String translate(String text, String source, String target) {
        if (!DICTIONARIES.containsKey(source) || !DICTIONARIES.containsKey(target) || source.equals(target)) {
            throw new IllegalArgumentException("No word list from " + source + " to " + target);
        }
        Matcher matcher = PATTERNS.get(source).matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String phrase = matcher.group(1);
            String translation = DICTIONARIES.get(source).get(phrase.toLowerCase(Locale.ROOT));
            if (Character.isUpperCase(phrase.charAt(0))) {
                translation = Character.toUpperCase(translation.charAt(0)) + translation.substring(1);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(translation));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
