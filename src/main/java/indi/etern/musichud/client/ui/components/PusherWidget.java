/*
 * Shows the avatar of the player who pushed a track and a hover tooltip naming them. A
 * PlayerHeadView is stacked over a dimmed fallback icon. bind gives the head view a skin supplier
 * that looks the player up by UUID, and the head view's avatar-state callback hides the fallback
 * icon once the avatar is ready and shows it otherwise. onLayout scales the full-size fallback
 * icon down to the configured size. clear drops the binding, the supplier and the tooltip text.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.ImageView;

import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.PlayerInfoUtil;
import indi.etern.musichud.client.utils.image.ImageUtils;

import lombok.NonNull;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;

public class PusherWidget extends FrameLayout {
    private static final String FALLBACK_ICON_PATH = "/assets/music_hud/textures/gui/icons/user_star.png";
    private static final int DEFAULT_FALLBACK_ICON_SIZE_DP = 16;
    private static final float DEFAULT_FALLBACK_ICON_ALPHA = 0.8f;

    private final PlayerHeadView pusherHeadView;
    private final ImageView fallbackIconView;
    private final Tooltip tooltip;

    private int fallbackIconSizePx;
    private PusherInfo boundPusher;

    public PusherWidget(Context context) {
        super(context);

        fallbackIconView = new ImageView(context);
        fallbackIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the resource cannot be loaded, the view keeps no drawable and only alpha and sizing
        // apply.
        Image fallbackImage = ImageUtils.getImageFromResource(FALLBACK_ICON_PATH);
        if (fallbackImage != null) {
            ScaledImageDrawable drawable = new ScaledImageDrawable(getContext().getResources(), fallbackImage);
            drawable.setFilter(true);
            fallbackIconView.setImageDrawable(drawable);
        }
        fallbackIconView.setAlpha(DEFAULT_FALLBACK_ICON_ALPHA);
        fallbackIconSizePx = dp(DEFAULT_FALLBACK_ICON_SIZE_DP);
        // Added first, so the head view added next draws above it.
        addView(fallbackIconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        pusherHeadView = new PlayerHeadView(context);
        addView(pusherHeadView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pusherHeadView.setOnAvatarStateChangedListener(this::updateFallbackIcon);

        tooltip = Tooltip.attach(this, null);
    }

    public void setFallbackIconSize(int sizePx) {
        // Negative sizes become zero, which scales the icon to nothing; requestLayout reruns
        // onLayout so the new scale takes effect.
        fallbackIconSizePx = Math.max(0, sizePx);
        requestLayout();
    }

    public void setFallbackIconAlpha(float alpha) {
        fallbackIconView.setAlpha(Math.clamp(alpha, 0, 1));
    }

    public void clear() {
        boundPusher = null;
        pusherHeadView.setPlayerSkinSupplier(null);
        tooltip.setText(null);
    }

    public void bind(@NonNull PusherInfo pusherInfo) {
        // The skin is reset only when a different pusher arrives, so rebinding an equal PusherInfo
        // keeps the avatar already loaded.
        if (!pusherInfo.equals(boundPusher)) {
            boundPusher = pusherInfo;
            pusherHeadView.resetSkin();
        }

        // The supplier is replaced on every bind; any failure during lookup yields null instead of
        // propagating.
        pusherHeadView.setPlayerSkinSupplier(() -> {
            try {
                return PlayerInfoUtil.getPlayerSkin(
                        PlayerInfoUtil.getPlayerInfoByUUID(pusherInfo.playerUUID()));
            } catch (Exception ignored) {
                return null;
            }
        });
        // The localized prefix is joined directly to the player name, with nothing added between
        // them.
        tooltip.setText(I18n.get("music_hud.text.pusherSource") + pusherInfo.playerName());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int contentW = right - left - getPaddingLeft() - getPaddingRight();
        int contentH = bottom - top - getPaddingTop() - getPaddingBottom();
        // The icon fills the content box, so its scale is the wanted size over the shorter side,
        // capped at 1 so it never grows. E.g. a 64 by 48 box with a 16 px size gives 16 / 48 ≈
        // 0.33; a 10 px box gives 1.
        int box = Math.min(contentW, contentH);
        // A zero or negative box, from no size yet or padding larger than the bounds, is skipped
        // before the division.
        if (box <= 0) return;
        float scale = Math.min(1f, (float) fallbackIconSizePx / box);
        // A centred pivot keeps the shrunken icon in the middle of the widget.
        fallbackIconView.setPivotX(fallbackIconView.getWidth() / 2f);
        fallbackIconView.setPivotY(fallbackIconView.getHeight() / 2f);
        fallbackIconView.setScaleX(scale);
        fallbackIconView.setScaleY(scale);
    }

    private void updateFallbackIcon() {
        fallbackIconView.setVisibility(pusherHeadView.isAvatarReady() ? GONE : VISIBLE);
    }

    @Override
    protected boolean dispatchHoverEvent(@NotNull MotionEvent event) {
        // The tooltip sees each hover event that reaches this widget, before the children get it.
        tooltip.handleHover(event);
        return super.dispatchHoverEvent(event);
    }
}
