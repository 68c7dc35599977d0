/*
 * A row or column of radio buttons, one per Item, with a small rounded indicator that slides to
 * the checked button. The positions in buttons are the public indices, and itemsByButton maps each
 * button back to its Item. Selections made in code go through setSelectedIndex and applyChecked,
 * which check the button with the change callback suppressed, so the listener hears only user
 * choices. That listener is installed by a one-shot pre-draw hook after the stored selection is
 * applied. The indicator is placed again on layout changes and orientation switches, because its
 * position comes from measured button bounds.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.animation.MotionEasingUtils;
import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.animation.PropertyValuesHolder;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.drawable.ShapeDrawable;
import icyllis.modernui.text.SpannableString;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.text.style.ImageSpan;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.OneShotPreDrawListener;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.RadioButton;
import icyllis.modernui.widget.RadioGroup;

import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

public class SegmentedBar extends FrameLayout {
    private static final int ITEM_HEIGHT_DP = 40;
    private static final int ITEM_MIN_WIDTH_DP = 40;
    private static final int TEXT_ITEM_PADDING_DP = 12;
    /// 指示器长轴尺寸，横向/纵向方向一致
    private static final int INDICATOR_LENGTH_DP = 16;
    /// 指示器短轴尺寸，横向/纵向方向一致
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int INDICATOR_EDGE_INSET_DP = 4;
    /**
     * Milliseconds, as passed to the animator.
     */
    private static final int INDICATOR_SWITCH_DURATION = 300;

    private final RadioGroup buttonGroup;
    private final View indicator;
    private final ShapeDrawable indicatorShape;
    /**
     * A button's position here is its item index, and its view id is that index plus one.
     */
    private final List<RadioButton> buttons = new ArrayList<>();
    private final Map<RadioButton, Item> itemsByButton = new LinkedHashMap<>();
    /**
     * One params object shared by every button.
     */
    private final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    @Nullable
    private OnItemSelectedListener listener;
    @Getter
    private int selectedIndex = 0;
    /**
     * Until this is set, setSelectedIndex never animates and never takes its early return.
     */
    private boolean laidOut;
    /**
     * True only while applyChecked is checking a button.
     */
    private boolean suppressCallback;

    public SegmentedBar(Context context) {
        super(context);
        setMinimumWidth(dp(ITEM_MIN_WIDTH_DP));

        buttonGroup = new RadioGroup(context);
        buttonGroup.setGravity(Gravity.TOP);

        indicator = new View(context);
        indicatorShape = new ShapeDrawable();
        // A radius this large makes both ends fully round at either indicator size.
        indicatorShape.setCornerRadius(1000);
        indicatorShape.setColor(0xffffffff);
        indicator.setBackground(indicatorShape);
        // Starts horizontal, which also gives the indicator its first size.
        applyOrientation(LinearLayout.HORIZONTAL);

        addView(buttonGroup, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The indicator is added after the group so it draws above the buttons, and it sits at the
        // bar's origin.
        addView(indicator);

        OneShotPreDrawListener.add(this, () -> {
            laidOut = true;
            if (!buttons.isEmpty()) {
                // Applies the stored selection without animation, because nothing has moved on
                // screen yet.
                applyChecked(Math.min(selectedIndex, buttons.size() - 1), false);
            }
            buttonGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (suppressCallback) return;
                View viewById = group.findViewById(checkedId);
                if (viewById instanceof RadioButton button) {
                    int index = buttons.indexOf(button);
                    // Views that were not added through addItem are ignored.
                    if (index < 0) return;
                    selectedIndex = index;
                    moveIndicatorTo(button, true);
                    if (listener != null) {
                        // Every button in buttons is also a key in itemsByButton, so this lookup
                        // finds its Item.
                        listener.onItemSelected(itemsByButton.get(button).key(), index);
                    }
                }
            });
        });
    }

    public int addItem(Item item) {
        int index = buttons.size();
        var button = new RadioButton(Objects.requireNonNull(getContext()), null, null, null);
        // The checked-change listener finds the button by this id, then takes its index from
        // buttons.
        button.setId(index + 1);
        button.setText(buildLabel(item));
        button.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        button.setTextSize(15);
        button.setTextColor(0xffffffff);
        button.setHeight(dp(ITEM_HEIGHT_DP));
        // Icon-only items get a fixed width and vertical centring; labelled items may grow past
        // the minimum and are centred on both axes.
        if (item.label() == null) {
            button.setWidth(dp(ITEM_MIN_WIDTH_DP));
            button.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            button.setMinWidth(dp(ITEM_MIN_WIDTH_DP));
            button.setGravity(Gravity.CENTER);
        }
        InsetBackgroundFactory.builder()
                .padding(new InsetBackgroundFactory.Padding(dp(2), dp(1), dp(2), dp(1)))
                .cornerRadius(dp(14))
                .inset(dp(1))
                .build().applyBackgroundTo(button);
        // Only labelled items get the 12 dp side padding.
        if (item.label() != null)
            button.setPadding(dp(TEXT_ITEM_PADDING_DP), 0, dp(TEXT_ITEM_PADDING_DP), 0);
        if (item.tooltip() != null) {
            Tooltip.attach(button, item.tooltip());
            // An icon-only item has no text, so the tooltip also names it for accessibility and
            // for lookups by text.
            button.setContentDescription(item.tooltip());
        }
        button.setLayoutParams(buttonParams);
        buttons.add(button);
        itemsByButton.put(button, item);
        buttonGroup.addView(button);
        return index;
    }

    /**
     * With no loadable icon, returns the label, or an empty string when there is none. With an
     * icon, the label is prefixed by one space and the ImageSpan covers that space, so "Home"
     * becomes " Home" with the icon at index 0, and an icon-only item becomes " ".
     */
    private CharSequence buildLabel(Item item) {
        Image image = item.iconResource() == null ? null : ImageUtils.getImageFromResource(item.iconResource());
        CharSequence label = item.label();
        if (image == null) return label == null ? "" : label;
        ImageSpan span = ImageUtils.getIconSpan(image);
        SpannableString text = new SpannableString(label == null ? " " : " " + label);
        text.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public void setOnItemSelectedListener(@Nullable OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return buttons.size();
    }

    @Nullable
    public String getItemKey(int index) {
        // An index out of range gives null instead of throwing.
        if (index < 0 || index >= buttons.size()) return null;
        return itemsByButton.get(buttons.get(index)).key();
    }

    public void setSelectedIndex(int index, boolean animate) {
        if (index < 0 || index >= buttons.size()) return;
        // Returns early only after the first layout, when the group really shows that button
        // checked; before that, every request is applied again.
        if (laidOut && index == selectedIndex && buttonGroup.getCheckedId() == buttons.get(index).getId()) {
            return;
        }
        selectedIndex = index;
        // Animation is dropped before the first layout because the indicator has no bounds yet.
        applyChecked(index, animate && laidOut);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The indicator is placed again only when the bounds changed, and without animation, since
        // the buttons themselves moved.
        if (changed) {
            moveIndicatorToChecked(false);
        }
    }

    private void applyChecked(int index, boolean animate) {
        RadioButton button = buttons.get(index);
        // The flag stops the change listener from treating this selection as a user choice;
        // finally clears it even if check throws.
        suppressCallback = true;
        try {
            if (buttonGroup.getCheckedId() != button.getId()) {
                buttonGroup.check(button.getId());
            }
        } finally {
            suppressCallback = false;
        }
        moveIndicatorTo(button, animate);
    }

    public int getOrientation() {
        return buttonGroup.getOrientation();
    }

    public void setOrientation(int orientation) {
        // Only the two LinearLayout orientations are accepted; any other value throws.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("Unsupported orientation: " + orientation);
        }
        if (getOrientation() == orientation) return;
        applyOrientation(orientation);
        // Button positions are known only after the next layout, so the indicator is placed just
        // before the next draw.
        OneShotPreDrawListener.add(this, () -> moveIndicatorToChecked(false));
    }

    private void applyOrientation(int orientation) {
        buttonGroup.setOrientation(orientation);
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        // The indicator's axes swap with the orientation: 16 by 3 dp when horizontal, 3 by 16 dp
        // when vertical.
        int width = dp(horizontal ? INDICATOR_LENGTH_DP : INDICATOR_THICKNESS_DP);
        int height = dp(horizontal ? INDICATOR_THICKNESS_DP : INDICATOR_LENGTH_DP);
        indicatorShape.setSize(width, height);
        indicator.setLayoutParams(new LayoutParams(width, height));
    }

    private void moveIndicatorToChecked(boolean animate) {
        View checked = buttonGroup.findViewById(buttonGroup.getCheckedId());
        if (checked != null) {
            moveIndicatorTo(checked, animate);
        }
    }

    private void moveIndicatorTo(View button, boolean animate) {
        // Before measuring, widths are zero and the move is skipped; onLayout or a pre-draw hook
        // places the indicator later.
        if (button.getWidth() <= 0 || indicator.getWidth() <= 0) return;
        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        int inset = dp(INDICATOR_EDGE_INSET_DP);
        // Horizontal bars centre the indicator under the button, 4 dp above its bottom edge; e.g.
        // a button at x 0 and 40 wide with a 16 wide indicator gives x 12. Vertical bars put it 4
        // dp in from the button's left edge and centre it vertically.
        float x = horizontal ? (button.getX() + (button.getWidth() - indicator.getWidth()) / 2f)
                : button.getX() + inset;
        float y = horizontal ? button.getY() + button.getHeight() - indicator.getHeight() - inset
                : (button.getY() + (button.getHeight() - indicator.getHeight()) / 2f);
        applyIndicatorOffset(x, y, animate);
    }

    private void applyIndicatorOffset(float x, float y, boolean animate) {
        // The indicator sits at the bar's origin, so the position is its translation as is.
        if (!animate) {
            indicator.setTranslationX(x);
            indicator.setTranslationY(y);
            return;
        }
        // Animates from the current translation to the target over 300 ms with emphasized easing.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(indicator,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, indicator.getTranslationX(), x),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, indicator.getTranslationY(), y));
        animator.setDuration(INDICATOR_SWITCH_DURATION);
        animator.setInterpolator(MotionEasingUtils.MOTION_EASING_EMPHASIZED);
        animator.start();
    }

    /**
     * The key is what the listener receives, a null label makes an icon-only item, and a tooltip
     * also becomes the content description.
     */
    public record Item(String key, @Nullable CharSequence label, @Nullable String iconResource,
                       @Nullable CharSequence tooltip) {
    }

    public interface OnItemSelectedListener {
        /**
         * Called only for user choices, after selectedIndex and the indicator have been updated.
         */
        void onItemSelected(String key, int index);
    }
}
