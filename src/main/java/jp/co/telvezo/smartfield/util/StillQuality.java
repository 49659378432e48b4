/*
 * Maps setting indexes 0 to 3 to still-image quality percentages, from 95 down to 50.
 */
package jp.co.telvezo.smartfield.util;

public enum StillQuality {
    // パーセントを設定
    VeryHigh(95),
    High(85),
    Medium(60),
    Low(50);

    private int quality;

    StillQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return this.quality;
    }


    /**
     * Any other index, such as -1 or 4, falls back to High, 85 percent.
     */
    public static StillQuality getStillQualityOf(int value) {
        switch (value) {
            case 0:
                return VeryHigh;
            case 1:
                return High;
            case 2:
                return Medium;
            case 3:
                return Low;
        }
        return High;
    }
}
