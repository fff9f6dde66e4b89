/*
 * Checks that VersionUtils.compareTo compares dot-separated parts as numbers (1.10 > 1.9, 2.0 <
 * 10.0) and that a version ranks below a longer one it starts (1.0 < 1.0.1).
 */
package su.obvaza.installapp.tools;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class VersionUtilsTest {

    @Test
    void partsCompareAsNumbers() {
        assertThat(VersionUtils.compareTo("1.10", "1.9")).isPositive();
        assertThat(VersionUtils.compareTo("2.0", "10.0")).isNegative();
        assertThat(VersionUtils.compareTo("1.0", "1.0.1")).isNegative();
        assertThat(VersionUtils.compareTo("1.0", "1.0")).isZero();
    }
}
