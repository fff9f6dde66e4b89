/*
 * Orders version strings part by part.
 */
package su.obvaza.installapp.tools;

import org.apache.commons.lang3.StringUtils;

public class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Сравнивает версии по частям, разделенным точкой; числовые части сравниваются как числа,
     * так что 1.10 больше 1.9. Недостающая часть считается нулем.
     */
    public static int compareTo(String first, String second) {
        String[] firstParts = StringUtils.split(first, '.');
        String[] secondParts = StringUtils.split(second, '.');
        // Runs over the longer part count. For example, "1.10" vs "1.9" compares 10 with 9
        // numerically and gives a positive result, while "1.0" vs "1" pads the second with "0" and
        // gives 0.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String a = i < firstParts.length ? firstParts[i] : "0";
            String b = i < secondParts.length ? secondParts[i] : "0";
            // If either part is not all digits, the parts are compared as plain strings: "2a" vs
            // "10" compares '2' with '1', so "2a" sorts after "10".
            int result = StringUtils.isNumeric(a) && StringUtils.isNumeric(b)
                    ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
