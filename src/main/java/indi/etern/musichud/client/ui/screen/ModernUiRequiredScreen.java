/*
 * Draws four centred lines of text over the default screen background: title, message, download
 * link and a back hint. Closing the screen sets its parent back.
 */
package indi.etern.musichud.client.ui.screen;

import indi.etern.musichud.client.ui.ModernUiSupport;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A plain game screen, shown instead of the main screen when Modern UI is missing: it says the
 * main screen needs Modern UI and where to get it. Escape goes back to the screen it came from.
 * It uses nothing of Modern UI, since it exists for when Modern UI is absent.
 */
public class ModernUiRequiredScreen extends Screen {
    /**
     * Vertical step in pixels between the text lines.
     */
    private static final int LINE_SPACING = 14;
    private static final int TITLE_COLOR = 0xffffffff;
    private static final int TEXT_COLOR = 0xffc0c0c0;
    private static final int LINK_COLOR = 0xff55ffff;

    @Nullable
    private final Screen parent;

    public ModernUiRequiredScreen(@Nullable Screen parent) {
        super(Component.translatable("music_hud.screen.modernUiRequired.title"));
        this.parent = parent;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        // Starts two steps above centre, so the title, message and link sit at centre minus 28,
        // minus 14 and 0. The back hint follows at plus 28, after one blank step.
        int y = height / 2 - 2 * LINE_SPACING;
        graphics.drawCenteredString(font, title.getString(), centerX, y, TITLE_COLOR);
        graphics.drawCenteredString(font, I18n.get("music_hud.screen.modernUiRequired.message"),
                centerX, y + LINE_SPACING, TEXT_COLOR);
        graphics.drawCenteredString(font, ModernUiSupport.DOWNLOAD_URL, centerX, y + 2 * LINE_SPACING, LINK_COLOR);
        graphics.drawCenteredString(font, I18n.get("music_hud.screen.modernUiRequired.back"),
                centerX, y + 4 * LINE_SPACING, TEXT_COLOR);
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from; a null parent is passed on as is.
        minecraft.gui.setScreen(parent);
    }
}
