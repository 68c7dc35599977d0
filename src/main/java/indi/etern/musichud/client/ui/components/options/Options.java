/*
 * Each builder method creates an OptionRow, puts its control in row.sliderHost, wires listeners
 * and appends the row to the vertical view. It returns this, so calls can be chained. Values are
 * never kept here: they are read through the given getter and written through the setter, followed
 * by ClientConfig.save. Rows without typed input hide row.input.
 */
package indi.etern.musichud.client.ui.components.options;

import icyllis.modernui.core.Context;
import icyllis.modernui.text.Editable;
import icyllis.modernui.text.TextWatcher;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.SeekBar;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.client.ui.components.SegmentedBar;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;

import net.minecraft.client.resources.language.I18n;

/**
 * Builds a column of setting rows over {@link OptionRow}. Every row writes its value through the
 * given setter and saves the config, so a change survives a restart; anything else a change
 * needs (restyling panels, relaying out the HUD) goes into the setter.
 */
public final class Options {
    private final Context context;
    /**
     * Fetched once per builder; every row saves through this same instance.
     */
    private final ClientConfig config = ClientConfig.getInstance();
    @Getter
    private final LinearLayout view;

    public Options(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A number between min and max in steps: the slider moves it, and the input takes a typed
     * value (clamped). Dragging saves once when the drag ends, not on every step.
     */
    public Options slider(String key, double min, double max, double step, DoubleSupplier get, DoubleConsumer set) {
        OptionRow row = OptionRow.create(context, key);
        SeekBar bar = new SeekBar(context);
        // The slider counts steps, not values: with min 0, max 1 and step 0.05, max is 20 and a
        // stored 0.6 gives progress round(12) = 12.
        bar.setMax((int) Math.round((max - min) / step));
        bar.setProgress((int) Math.round((get.getAsDouble() - min) / step));
        row.sliderHost.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.input.setText(format(get.getAsDouble(), step));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, such as the one after typed input, stop here, so
                // typing does not echo back through the slider.
                if (!fromUser) return;
                // Progress 12 maps back to 0 + 12 × 0.05 = 0.6.
                double value = min + progress * step;
                set.accept(value);
                // This setText fires afterTextChanged, which finds the value already stored and
                // returns.
                row.input.setText(format(value, step));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving happens here, once the drag ends.
                config.save();
            }
        });
        row.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double value;
                try {
                    // Out-of-range input is clamped: with max 1, typing "5" stores 1, but the
                    // field keeps showing "5" until focus leaves or Enter is pressed.
                    value = Math.clamp(Double.parseDouble(s.toString().strip()), min, max);
                } catch (NumberFormatException e) {
                    // Half-typed text ("", "0.") waits for the next character.
                    return;
                }
                // The slider writing its own value into the input lands here too; nothing changed
                // then, up to the rounding of the printed value and of float settings.
                if (Math.abs(value - get.getAsDouble()) < 1e-6) return;
                set.accept(value);
                config.save();
                // A typed value between steps is stored as typed, while the slider rounds: 0.62
                // gives round(12.4) = 12.
                bar.setProgress((int) Math.round((value - min) / step));
            }
        });
        // What was typed may not be what is stored (clamped, or no number at all), so leaving the
        // field or pressing Enter shows the stored value.
        row.input.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) row.input.setText(format(get.getAsDouble(), step));
        });
        row.input.setOnEditorActionListener((v, actionId, event) -> {
            row.input.setText(format(get.getAsDouble(), step));
            // Returning true consumes the editor action.
            return true;
        });
        return add(row);
    }

    public Options toggle(String key, Supplier<Boolean> get, Consumer<Boolean> set) {
        // The boolean maps to "off" and "on", with labels taken from music_hud.options.off and
        // music_hud.options.on rather than from the row's key.
        return choice(key, List.of("off", "on"), () -> get.get() ? "on" : "off", value -> set.accept(value.equals("on")),
                value -> I18n.get("music_hud.options." + value));
    }

    /** One of a few named values (labels from `key.VALUE`), picked on a segmented bar. */
    public Options choice(String key, List<String> values, Supplier<String> get, Consumer<String> set) {
        return choice(key, values, get, set, value -> I18n.get(key + "." + value));
    }

    private Options choice(String key, List<String> values, Supplier<String> get, Consumer<String> set,
                           Function<String, String> label) {
        OptionRow row = OptionRow.create(context, key);
        SegmentedBar bar = new SegmentedBar(context);
        for (String value : values) {
            bar.addItem(new SegmentedBar.Item(value, label.apply(value), null, null));
        }
        // A stored value missing from the list gives indexOf -1, which selects the first item.
        bar.setSelectedIndex(Math.max(0, values.indexOf(get.get())), false);
        bar.setOnItemSelectedListener((value, index) -> {
            // Each selection writes and saves at once.
            set.accept(value);
            config.save();
        });
        row.sliderHost.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar shows the value itself, so there is nothing to type.
        row.input.setVisibility(View.GONE);
        return add(row);
    }

    /** A row whose button runs an action, such as opening another screen. */
    public Options button(String key, String buttonKey, Runnable action) {
        OptionRow row = OptionRow.create(context, key);
        TextView button = new TextView(context);
        button.setText(I18n.get(buttonKey));
        button.setTextSize(14);
        button.setClickable(true);
        button.setFocusable(true);
        int h = button.dp(12), v = button.dp(6);
        InsetBackgroundFactory.builder()
                .padding(new InsetBackgroundFactory.Padding(h, v, h, v))
                .cornerRadius(button.dp(8))
                .build().applyBackgroundTo(button);
        button.setOnClickListener(clicked -> action.run());
        row.sliderHost.addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.input.setVisibility(View.GONE);
        return add(row);
    }

    private Options add(OptionRow row) {
        // Rows appear in the order the builder calls were made.
        view.addView(row.layout);
        return this;
    }

    /** Whole steps print as integers ("24"), fractional ones with two decimals ("0.60"). */
    private static String format(double value, double step) {
        // With step 1, 24.4 prints "24"; with step 0.05, 0.6 prints "0.60". Locale.ROOT keeps a
        // dot as the decimal mark whatever the player's locale.
        return step >= 1 ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.2f", value);
    }
}
