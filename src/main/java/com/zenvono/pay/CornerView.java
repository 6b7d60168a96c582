/*
 * Gives a FrameLayout a white card background with rounded corners and clips its children to that
 * rounded outline.
 */
package com.zenvono.pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import net.jaltador.small.UpgradeManager;

/**
 * 圆角容器：白色卡片，子View按圆角裁剪
 */
public class CornerView extends FrameLayout {

    public CornerView(Context context) {
        super(context);
    }

    /**
     * @param corner 圆角大小(dp)
     */
    public void setCorner(int corner) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(UpgradeManager.dp2px(getContext(), corner));
        setBackground(card);
        // Clipping follows the background drawable's outline; without it, children would draw
        // square corners over the card.
        setClipToOutline(true);
    }
}
