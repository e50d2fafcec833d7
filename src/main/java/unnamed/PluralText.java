/*
 * Holds fixed UI strings and picks one of three grammatical forms of a word or phrase for a count,
 * using the count's last two decimal digits.
 */
package unnamed;

public final class PluralText {

    public static Object fromPrefix = "\u043E\u0442 ";

    public static String linkErrorMessage =
            "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043F\u0435\u0440\u0435\u0439\u0442\u0438 " +
            "\u043F\u043E \u0443\u043A\u0430\u0437\u0430\u043D\u043D\u043E\u0439 \u0441\u0441\u044B\u043B\u043A\u0435";

    /**
     * Each row holds the three forms of one word or phrase, selected by category in pluralForm.
     */
    private static final String[][] pluralForms = {
        {
            "\u043F\u0438\u0441\u044C\u043C\u043E",
            "\u043F\u0438\u0441\u044C\u043C\u0430",
            "\u043F\u0438\u0441\u0435\u043C"
        },
        {
            "\u043D\u0435\u043F\u0440\u043E\u0447\u0438\u0442\u0430\u043D\u043D\u043E\u0435",
            "\u043D\u0435\u043F\u0440\u043E\u0447\u0438\u0442\u0430\u043D\u043D\u044B\u0445",
            "\u043D\u0435\u043F\u0440\u043E\u0447\u0438\u0442\u0430\u043D\u043D\u044B\u0445"
        },
        {
            "\u043D\u043E\u0432\u043E\u0435 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435",
            "\u043D\u043E\u0432\u044B\u0445 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u044F",
            "\u043D\u043E\u0432\u044B\u0445 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0439"
        }
    };

    /**
     * Index 0 for counts ending in 1 except 11, index 1 for endings 2 to 4 outside 12 to 14, index
     * 2 otherwise: 21 gives 0, 11 gives 2, 23 gives 1, 13 and 0 give 2. Negative counts give
     * negative remainders and always get 2; a category outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String pluralForm(int category, int count) {
        String[] forms = pluralForms[category];
        int choice;
        if (count % 10 == 1 && count % 100 != 11) {
            choice = 0;
        } else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 10 || count % 100 >= 20)) {
            choice = 1;
        } else {
            choice = 2;
        }
        return forms[choice];
    }
}
