package jp.zenvanex.omotenashi;

import android.util.DisplayMetrics;

class DisplayUtil {

    // 広告を作成する基準となる画面解像度のdpi値を定義
    private static final float AD_DENSITY_BASE = DisplayMetrics.DENSITY_MEDIUM * 2;

    /**
     * 画面の解像度を考慮して計算した広告高さを取得します。
     *
     * @param baseHeightInPixel 基準となる広告サイズ (設計時の画像サイズなど)(px)
     * @return 対象デバイスにおいて、広告を表示するのが最適となるサイズの
     *         baseHeightInPixelと縦横比を同じにした広告縦幅(px)
     */
    public static int getAdHeight(final int baseHeightInPixel) {
        // Example: a 100 px base on a 480 dpi device gives 100 * 1.5 = 150 px. Fractions are
        // truncated toward zero.
        return (int) (baseHeightInPixel * getDensity());
    }

    /**
     * @return This device's density dpi relative to AD_DENSITY_BASE.
     */
    public static float getDensity() {
        final DisplayMetrics metrics = Component.getInstance().getContext().getResources().getDisplayMetrics();
        return metrics.densityDpi / AD_DENSITY_BASE;
    }
}
