/*
 * Builds the main screen's view tree each time it opens and ties it to playback state.
 * onCreateView creates the background, the sidebar, a RouterContainer with a navigator floating
 * over it, and the volume layer, storing the sidebar and router in fields. onViewCreated, which
 * follows, registers the router's back callback, binds the current track to the sidebar and
 * subscribes listeners to NowPlayingInfo. onDestroyView undoes all of that and clears the fields.
 * Track changes are forwarded to the UI thread, where they refresh the home page if the connection
 * status changed since it was built, then rebind the sidebar.
 */
package indi.etern.musichud.client.ui.screen;

import icyllis.modernui.core.Context;
import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.LinearLayout;

import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.components.MinecraftBackgroundView;
import indi.etern.musichud.client.ui.components.NavigatorWidget;
import indi.etern.musichud.client.ui.components.RouterContainer;
import indi.etern.musichud.client.ui.components.SidebarView;
import indi.etern.musichud.client.ui.components.volume.VolumeUiController;
import indi.etern.musichud.client.ui.pages.HomeView;
import indi.etern.musichud.client.ui.pages.SettingsView;
import indi.etern.musichud.client.ui.pages.account.LoginView;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;
import indi.etern.musichud.connection.ConnectionStateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Getter;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * The main screen: the sidebar (now playing and the library) beside the pages, which a navigator
 * floating over their top switches between, and the volume panel over everything.
 * One instance serves every opening of the screen; its views are built anew each time.
 */
public class MainFragment extends Fragment {
    /**
     * The single shared instance; the static refreshCoverScale reaches the live sidebar through
     * it.
     */
    private static final MainFragment INSTANCE = new MainFragment();
    /**
     * Classpath folder of the navigator icons; each page appends its file name.
     */
    private static final String ICONS = "/assets/music_hud/textures/gui/icons/";
    /**
     * Gap in dp around the sidebar and above the navigator.
     */
    private static final int MARGIN_DP = 12;

    /**
     * Fetched once, so listeners are added to and removed from the same object.
     */
    private final NowPlayingInfo nowPlaying = NowPlayingInfo.getInstance();
    /**
     * The page shown when the screen opens. The entry points pass 0 (home) and 3 (settings); an
     * index past the last page selects the last one, settings, as the navigator does.
     */
    private volatile int defaultSelectedIndex;
    /** Null while the screen is closed, so detail links then have nowhere to go. */
    @Getter
    @Nullable
    private volatile RouterContainer routerContainer;
    /**
     * Set in onCreateView and cleared in onDestroyView. Its readers may run on other threads, so
     * each copies it to a local before the null check.
     */
    @Nullable
    private volatile SidebarView sidebar;
    /** The connection state the home page was built for; its content differs by it. */
    @Nullable
    private ConnectionStateMachine.ConnectStatus homeBuiltFor;

    /** Track changes come on the game thread; the views change on the UI thread. */
    private final Consumer<Traceable<MusicDetail>> trackChangeListener = music ->
            MuiModApi.postToUiThread(() -> onTrackChanged(music));
    /**
     * Unlike the track listener, this is not posted to the UI thread; it acts only while a sidebar
     * exists.
     */
    private final Consumer<Traceable<MusicDetail>> nextToPlayChangeListener = next -> {
        SidebarView view = sidebar;
        if (view != null) {
            view.updateNextToPlay(next);
        }
    };

    public static MainFragment getInstance() {
        return INSTANCE;
    }

    /**
     * Takes effect only if set before onCreateView runs; building any page overwrites it.
     */
    public void setDefaultSelectedIndex(int index) {
        defaultSelectedIndex = index;
    }

    /** Volume and mute change the covers' size; safe from any thread. */
    public static void refreshCoverScale() {
        // Both views are looked up on the UI thread at run time, and either may be absent when it
        // is not built.
        MuiModApi.postToUiThread(() -> {
            HomeView home = HomeView.getInstance();
            if (home != null) {
                home.updateCoverScale(true);
            }
            SidebarView view = INSTANCE.sidebar;
            if (view != null) {
                view.updateCoverScale(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        Context context = requireContext();
        var root = new FrameLayout(context);
        // Added first, so everything added later draws over it.
        root.addView(new MinecraftBackgroundView(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        var body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        var sidebarView = new SidebarView(context);
        // Stored before the pages are created, because the page factories set its mode through
        // this field.
        sidebar = sidebarView;
        // The width comes from the sidebar's own panel width, with MARGIN_DP on every side.
        var sidebarParams = new LinearLayout.LayoutParams(sidebarView.getPanelWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = root.dp(MARGIN_DP);
        sidebarParams.setMargins(margin, margin, margin, margin);
        body.addView(sidebarView, sidebarParams);

        var pageArea = new FrameLayout(context);
        var router = new RouterContainer(context);
        // Stored so onViewCreated can register its back callback and other code can push detail
        // pages through the getter.
        routerContainer = router;
        pageArea.addView(router, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        var navigator = new NavigatorWidget(context, router);
        int pad = root.dp(2);
        PanelStyle.applyDynamically(navigator, root.dp(16), new InsetBackgroundFactory.Padding(pad, pad, pad, pad),
                InsetBackgroundFactory.BackdropBlur.UI_LAYER);
        var navigatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        navigatorParams.topMargin = margin;
        pageArea.addView(navigator, navigatorParams);
        // Zero width with weight 1: the page area takes whatever width is left beside the sidebar
        // and its margins.
        body.addView(pageArea, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The home page shows the playing track large, so beside it the sidebar turns to the
        // library; on the other pages it shows the player.
        List<NavigatorWidget.NavigationMeta> pages = new ArrayList<>();
        // The home factory records the connection status at build time; onTrackChanged compares
        // against it.
        pages.add(navigator.createNavigationPage("home", ICONS + "house.png", I18n.get("music_hud.page.home"),
                page(0, SidebarView.Mode.LIBRARY, c -> {
                    homeBuiltFor = ConnectionStateMachine.getConnectStatus();
                    return new HomeView(c);
                })));
        pages.add(navigator.createNavigationPage("account", ICONS + "user_star.png", I18n.get("music_hud.page.account"),
                page(1, SidebarView.Mode.PLAYER, c -> {
                    var login = new LoginView(c);
                    // Its own tab bar goes below the navigator.
                    login.setPadding(0, login.dp(64), 0, 0);
                    return login;
                })));
        pages.add(navigator.createNavigationPage("settings", ICONS + "settings.png", I18n.get("music_hud.page.settings"),
                page(2, SidebarView.Mode.PLAYER, SettingsView::new)));
        // Clamps the stored index: with three pages, 3 selects index 2, settings. A negative index
        // is not clamped.
        pages.get(Math.min(defaultSelectedIndex, pages.size() - 1)).select();

        // The volume panel finds its place from its anchor's offsets within the layer, so the
        // layer must hold the anchors: the root, where the panel goes last, over everything.
        VolumeUiController.getInstance().attachLayer(root);
        return root;
    }

    /**
     * A page factory that also sets the sidebar's mode, and remembers the page, so coming back
     * from a screen opened over this one (the HUD settings) shows it again.
     */
    private Function<Context, View> page(int index, SidebarView.Mode mode, Function<Context, View> factory) {
        // With no sidebar, the mode change is skipped but the page is still built.
        return c -> {
            defaultSelectedIndex = index;
            SidebarView view = sidebar;
            if (view != null) {
                view.setMode(mode, true);
            }
            return factory.apply(c);
        };
    }

    @Override
    public void onViewCreated(View view, DataSet savedInstanceState) {
        // Both fields were set by onCreateView just before this call, so they are not null-checked
        // here.
        RouterContainer router = routerContainer;
        // Back pops a pushed detail page before it closes the screen.
        UIManager.getInstance().getOnBackPressedDispatcher().addCallback(router.getBackCallback());
        SidebarView sidebarView = sidebar;
        // Binds the current NowPlayingInfo state once before any listener fires. Later changes
        // rebind with the last argument true.
        sidebarView.show(false);
        sidebarView.bindMusic(nowPlaying.getCurrentlyPlayingMusic(), nowPlaying.getNextToPlayMusic(),
                nowPlaying.getLyricLines(), false);
        // Subscribed only after the initial bind. Removal in onDestroyView matches because the
        // same field instances are used.
        nowPlaying.getTrackChangeListeners().add(trackChangeListener);
        nowPlaying.getNextToPlayChangeListeners().add(nextToPlayChangeListener);
    }

    @Override
    public void onDestroyView() {
        nowPlaying.getTrackChangeListeners().remove(trackChangeListener);
        nowPlaying.getNextToPlayChangeListeners().remove(nextToPlayChangeListener);
        VolumeUiController.getInstance().detachLayer();
        RouterContainer router = routerContainer;
        if (router != null) {
            router.getBackCallback().remove();
        }
        // Cleared last, so any listener or refreshCoverScale call that arrives late finds nothing
        // to update.
        routerContainer = null;
        sidebar = null;
    }

    private void onTrackChanged(@Nullable Traceable<MusicDetail> music) {
        SidebarView sidebarView = sidebar;
        // A change posted just before the view was destroyed arrives here after the fields were
        // cleared, and is dropped.
        if (sidebarView == null) {
            return;
        }
        // Read once and shared by the home page and the sidebar, so both show the same lyrics.
        var lines = nowPlaying.getLyricLines();
        HomeView home = HomeView.getInstance();
        if (home != null) {
            // Tracks start and stop as the link comes and goes, and the home page shows a notice
            // instead of the player while unlinked; the link has no listener of its own.
            var status = ConnectionStateMachine.getConnectStatus();
            // The home page is rebuilt only when the status differs, for example linked to
            // unlinked; an ordinary track switch keeps the built page.
            if (status != homeBuiltFor) {
                homeBuiltFor = status;
                home.refresh();
            }
            home.switchMusic(music, lines);
        }
        sidebarView.bindMusic(music, nowPlaying.getNextToPlayMusic(), lines, true);
    }
}
