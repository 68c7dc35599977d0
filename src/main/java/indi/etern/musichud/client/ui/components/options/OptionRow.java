/*
 * Builds one horizontal option row holding a localized label, a SliderHost that takes the leftover
 * width, and an outlined text input at the end. The caller receives the row container, the input
 * and the slider host, and fills or wires them itself. A tooltip is attached to the label only
 * when a matching translation exists.
 */
package indi.etern.musichud.client.ui.components.options;

import icyllis.modernui.R;
import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.EditText;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.client.ui.components.Tooltip;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

final class OptionRow {
    final LinearLayout layout;
    final EditText input;
    final SliderHost sliderHost;

    private OptionRow(LinearLayout layout, EditText input, SliderHost sliderHost) {
        this.layout = layout;
        this.input = input;
        this.sliderHost = sliderHost;
    }

    /**
     * The name is used as a translation key twice: directly for the label text, and with
     * ".tooltip" appended for the optional tooltip.
     */
    static OptionRow create(Context ctx, String name) {
        var layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setHorizontalGravity(Gravity.START);
        int rowVerticalMargin = layout.dp(6);
        int elementSpacing = layout.dp(8);

        var label = new TextView(ctx);
        label.setText(I18n.get(name));
        label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        label.setTextSize(14);
        // A weight of 0 keeps the label at its natural width, so it never takes part in sharing
        // the spare space.
        var labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0);
        labelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        layout.addView(label, labelParams);

        var sliderHost = new SliderHost(ctx);
        // A zero width with weight 1 makes the slider host absorb whatever width the label and
        // input leave over. The 8dp margins on both sides keep it apart from its neighbours.
        var sliderHostParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        sliderHostParams.gravity = Gravity.CENTER_VERTICAL;
        sliderHostParams.setMargins(elementSpacing, 0, elementSpacing, 0);
        layout.addView(sliderHost, sliderHostParams);

        var input = new EditText(ctx, null, R.attr.editTextOutlinedStyle);
        input.setId(16908297);
        input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        var inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(input, inputParams);

        // These parameters are set on the row itself, so a parent that adds the row without its
        // own parameters still gets full width and 6dp vertical margins.
        var lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(0, rowVerticalMargin, 0, rowVerticalMargin);
        layout.setLayoutParams(lp);

        // attach tooltip
        String tooltipKey = name + ".tooltip";
        // The key is checked first so that rows without a translated tooltip get no tooltip at
        // all.
        if (Language.getInstance().has(tooltipKey)) {
            Tooltip.attach(label, I18n.get(tooltipKey));
        }

        // The 44dp floor keeps rows the same height even when the slider host hides its child and
        // shrinks.
        layout.setMinimumHeight(layout.dp(44));

        return new OptionRow(layout, input, sliderHost);
    }
}
