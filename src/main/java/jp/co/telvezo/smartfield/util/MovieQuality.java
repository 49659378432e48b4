package jp.co.telvezo.smartfield.util;

public enum MovieQuality {
    // 送信する映像のサイズを設定
    VeryHigh(1920, 1080),
    High(1280, 720),
    Medium(960, 540),
    Low(640, 360);

    private int width;
    private int height;

    MovieQuality(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }


    /**
     * Maps 0 to 3 onto VeryHigh to Low in order. Any other value falls back to High, which is
     * 1280 x 720.
     */
    public static MovieQuality getMovieQualityOf(int value) {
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
