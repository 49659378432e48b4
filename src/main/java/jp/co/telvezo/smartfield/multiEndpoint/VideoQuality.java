/*
 * Named video resolutions, each giving its pixel count as width times height; VideoPerformance
 * uses them as pixel caps.
 */
package jp.co.telvezo.smartfield.multiEndpoint;

public enum VideoQuality {
    YouTube144p,
    YouTube240p,
    YouTube360p,
    QCIFWebcam,
    NTSCSquarePixel,
    CIF,
    LD,
    SD,
    HD,
    FullHD,
    UltraHD,
    ;

    /**
     * Example: HD returns 1280 * 720 = 921600. SD is defined as 640 * 540 = 345600. Every declared
     * constant has a case, so the trailing 0 is never returned for them.
     */
    public int getPixels() {
        switch (this) {
            case YouTube144p:
                return 256 * 144;
            case YouTube240p:
                return 426 * 240;
            case YouTube360p:
                return 640 * 360;
            case QCIFWebcam:
                return 176 * 144;
            case NTSCSquarePixel:
                return 320 * 240;
            case CIF:
                return 352 * 288;
            case LD:
                return 480 * 360;
            case SD:
                return 640 * 540;
            case HD:
                return 1280 * 720;
            case FullHD:
                return 1920 * 1080;
            case UltraHD:
                return 3840 * 2160;
        }
        return 0;
    }
}
