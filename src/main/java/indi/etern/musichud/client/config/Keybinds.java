/*
 * Registers the mod's seven key mappings under one category and binds each to an action through
 * the key registry service. Opening the main screen runs directly inside the callback. The other
 * six actions hand their work to the shared executor. Those that change settings flip or step a
 * value in the shared client config and then save it. Mute and volume changes also trigger volume
 * feedback when Modern UI is available.
 */
package indi.etern.musichud.client.config;

import com.mojang.blaze3d.platform.InputConstants;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.interfaces.IKeyRegistryService;
import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.ClientScreens;
import indi.etern.musichud.client.ui.ModernUiSupport;
import indi.etern.musichud.client.ui.VolumeFeedback;
import indi.etern.musichud.client.ui.screen.ModernUiRequiredScreen;
import indi.etern.musichud.interfaces.ClientConfig;
import indi.etern.musichud.interfaces.ClientRegister;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class Keybinds implements ClientRegister {
    /**
     * Singleton config shared by all callbacks below; it is read and written from executor tasks.
     */
    private static final ClientConfig clientConfig = ClientConfig.getInstance();
    private static final ConnectionManager connectionManager = ConnectionManager.getInstance();

    @Override
    public void register() {
        // Every mapping below is created with this one category.
        final KeyMapping.Category category = KeyMapping.Category.register(
          Identifier.fromNamespaceAndPath("music_hud", "music_hud")
        );
        final KeyMapping mainMapping = new KeyMapping(
          "music_hud.open_main",
          InputConstants.Type.KEYBOARD,
          16,
          category
        );

        final KeyMapping voteMapping = new KeyMapping(
          "music_hud.vote_skip",
          InputConstants.Type.KEYBOARD,
          55,
          category
        );

        final KeyMapping toggleHudMapping = new KeyMapping(
          "music_hud.toggle_hud",
          InputConstants.Type.KEYBOARD,
          54,
          category
        );
        final KeyMapping toggleIsolatedMode = new KeyMapping(
          "music_hud.toggle_connection",
          InputConstants.Type.KEYBOARD,
          229,
          category
        );
        // Mute and both volume mappings start with an unknown key, so they have no default key
        // until the user binds one.
        final KeyMapping muteMapping = new KeyMapping(
          "music_hud.mute",
          InputConstants.Type.KEYBOARD,
          InputConstants.UNKNOWN.getValue(),
          category
        );
        final KeyMapping increaseVolume = new KeyMapping(
          "music_hud.increase_volume",
          InputConstants.Type.KEYBOARD,
          InputConstants.UNKNOWN.getValue(),
          category
        );
        final KeyMapping decreaseVolume = new KeyMapping(
          "music_hud.decrease_volume",
          InputConstants.Type.KEYBOARD,
          InputConstants.UNKNOWN.getValue(),
          category
        );
        IKeyRegistryService service = IKeyRegistryService.getInstance();
        service.register(mainMapping, () -> {
            // The main screen needs Modern UI; without it, a notice screen opens instead and is
            // given the screen currently shown.
            if (ModernUiSupport.available()) {
                ClientScreens.openMain();
            } else {
                Minecraft.getInstance().gui.setScreen(new ModernUiRequiredScreen(Minecraft.getInstance().gui.screen()));
            }
        });
        // The remaining actions are queued on the executor, so the callback returns without
        // waiting for the work to finish.
        service.register(voteMapping, () -> MusicHud.EXECUTOR.execute(() -> MusicService.getInstance().keyBindsVoteSkipCurrent()));
        service.register(toggleHudMapping, () -> MusicHud.EXECUTOR.execute(() -> {
            // The value is flipped before save, so the saved config holds the toggled state.
            clientConfig.setEnableHud(!clientConfig.getEnableHud());
            clientConfig.save();
        }));
        service.register(toggleIsolatedMode, () -> MusicHud.EXECUTOR.execute(connectionManager::keyBindsToggleConnection));
        service.register(muteMapping, () -> MusicHud.EXECUTOR.execute(() -> {
            clientConfig.setMuted(!clientConfig.getMuted());
            clientConfig.save();
            notifyVolumeChanged();
        }));
        service.register(increaseVolume, () -> MusicHud.EXECUTOR.execute(() -> {
            // The result is clamped to 0..100; for example, a volume of 95 with an interval of 10
            // gives 105, which is stored as 100.
            clientConfig.forceSetSoundVolume(
              Math.clamp(clientConfig.getSoundVolume() + clientConfig.getSoundVolumeInterval(), 0, 100)
            );
            clientConfig.save();
            notifyVolumeChanged();
        }));
        service.register(decreaseVolume, () -> MusicHud.EXECUTOR.execute(() -> {
            clientConfig.forceSetSoundVolume(
              Math.clamp(clientConfig.getSoundVolume() - clientConfig.getSoundVolumeInterval(), 0, 100)
            );
            clientConfig.save();
            notifyVolumeChanged();
        }));
    }

    private static void notifyVolumeChanged() {
        // Feedback is shown only when Modern UI is available; otherwise the change is saved
        // without any feedback.
        if (ModernUiSupport.available()) {
            VolumeFeedback.onVolumeChanged();
        }
    }
}
