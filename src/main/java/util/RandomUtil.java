package util;

import java.util.Random;

/**
 * Both methods share one lazily created generator seeded from the clock.
 */
public final class RandomUtil {
    /** 随机生成器 */
    private static Random random;
    
    /**
     * 获取一定范围内的随机数（[min,max]）
     * @param min 最小值
     * @param max 最大值
     * @return 如果min或max为负数则直接返回0，
     *         如果min >= max则返回min，
     *         其他情况返回一定范围内的数（区间为[min,max]）。
     */
    public static int randomRange(int min, int max) {
        if (min < 0 || max < 0) {
            return 0;
        }
        
        // When min >= max no random number is drawn, so randomRange(5, 5) and randomRange(9, 2)
        // return min.
        if (min >= max) {
            return min;
        }
        
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        
        // The unsigned shift makes the value non-negative before the modulo; with min 2 and max 5
        // the result is 2 plus a value 0..3.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /**
     * 获取一定范围内的随机数（[min,max]）
     * @param min 最小值
     * @param max 最大值
     * @return 如果min >= max则返回min，
     *         其他情况返回一定范围内的数（区间为[min,max]）。
     */
    public static int randomBetween(int min, int max) {
        // Unlike randomRange, negative bounds are allowed; if max - min + 1 overflows, the modulo
        // can be negative or divide by zero.
        if (min >= max) {
            return min;
        }
        
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }
}
