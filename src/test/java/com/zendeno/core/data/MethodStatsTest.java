/*
 * Checks the median, average, standard deviation and outlier coefficient of MethodStats on an odd,
 * an even and an all-equal sample.
 */
package com.zendeno.core.data;

import org.junit.jupiter.api.Test;

import static com.zendeno.core.analysis.settings.StatisticsData.ALL;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MethodStatsTest {
    @Test
    void medianStandardDeviationAndOutlierCoefficient() {
        MethodStats odd = new MethodStats(1, new long[] {30, 10, 10, 10, 20});
        assertEquals(10, odd.getMedianTime(ALL));
        assertEquals(16, odd.getAverageTime(ALL));
        // sqrt((36 + 36 + 36 + 16 + 196) / 5) = 8
        assertEquals(8, odd.getStdDev(ALL));
        assertEquals(2.0, odd.getOutlierCoefficient(ALL));
        MethodStats even = new MethodStats(2, new long[] {40, 10, 20, 30});
        // With an even count, the median is the mean of the two middle values: (20+30)/2 = 25. The
        // expected coefficients fit (max − median) / median: (40−25)/25 = 0.6 here and (30−10)/10
        // = 2 above.
        assertEquals(25, even.getMedianTime(ALL));
        assertEquals(0.6, even.getOutlierCoefficient(ALL), 1e-9);
        MethodStats equal = new MethodStats(3, new long[] {5, 5});
        assertEquals(0, equal.getStdDev(ALL));
        assertEquals(0.0, equal.getOutlierCoefficient(ALL));
    }
}
