/*
 * Works out the sizes of a music HUD panel from one base style and lays its parts out in a
 * flex-like box tree. The constructor derives padding, text sizes and the progress bar height,
 * then gives each part its own style with baseStyle as parent. It registers those styles as named
 * slots and compiles the tree: the cover sits on the left, and a column on the right holds the
 * title row, lyrics, info row and progress bar. arrange writes the visibility of head and status
 * and the play-time width into their nodes, then measures and arranges the tree at the base size.
 * The last* fields hold the previous inputs so that the tree is invalidated only when one of them
 * changes.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.client.ui.hud.layout.AlignItems;
import indi.etern.musichud.client.ui.hud.layout.BoxSpec;
import indi.etern.musichud.client.ui.hud.layout.JustifyContent;
import indi.etern.musichud.client.ui.hud.layout.LayoutCompiler;
import indi.etern.musichud.client.ui.hud.layout.LayoutNode;
import indi.etern.musichud.client.ui.hud.layout.LayoutSlotRegistry;
import indi.etern.musichud.client.ui.hud.layout.LayoutTree;
import indi.etern.musichud.client.ui.hud.layout.Layouts;
import indi.etern.musichud.client.ui.hud.layout.SizeSpec;
import indi.etern.musichud.client.ui.render.SceneStyle;

import lombok.Getter;

public final class HudLayouts {
    @Getter
    private final SceneStyle baseStyle;
    @Getter
    private final SceneStyle imageStyle;
    @Getter
    private final SceneStyle titleStyle;
    @Getter
    private final SceneStyle headStyle;
    @Getter
    private final SceneStyle statusStyle;
    @Getter
    private final SceneStyle lyricsStyle;
    @Getter
    private final SceneStyle artistsStyle;
    @Getter
    private final SceneStyle playTimeStyle;
    @Getter
    private final SceneStyle progressStyle;
    @Getter
    private final float contentPadding;
    @Getter
    private final float contentInterval;
    @Getter
    private final float titleSize;
    @Getter
    private final float infoTextSize;
    @Getter
    private final float lyricsSize;
    @Getter
    private final float subLyricsSize;
    @Getter
    private final float progressHeight;
    @Getter
    private final LayoutTree tree;
    @Getter
    private final LayoutNode headNode;
    @Getter
    private final LayoutNode statusNode;
    @Getter
    private final LayoutNode playTimeNode;
    @Getter
    private boolean lastHeadVisible;
    @Getter
    private boolean lastStatusVisible;
    // NaN never equals any width, so the first arrange always applies the inputs
    @Getter
    private float lastPlayTimeWidth = Float.NaN;

    HudLayouts(SceneStyle baseStyle) {
        this.baseStyle = baseStyle;
        // Limits the corner radius to half the height, so the ends can at most form a semicircle.
        // This writes to the caller's baseStyle, and every later calculation reads the limited
        // radius.
        if (baseStyle.getRadius() > baseStyle.getHeight() / 2f) {
            baseStyle.setRadius(baseStyle.getHeight() / 2f);
        }
        float height = baseStyle.getHeight();
        // The padding is a tenth of the height, but never less than 3. For example, a height of 40
        // gives 4, and a height of 20 gives 3.
        this.contentPadding = Math.max(height / 10f, 3f);
        float imageSize = height - 2 * contentPadding;
        float contentHeight = height - 2 * contentPadding;
        // Takes away the square cover, three paddings (left, between the cover and the text,
        // right) and a third of the radius reserved on the right. For example, width 200, height
        // 40 and radius 12 give 200 - 32 - 12 - 4 = 152.
        float contentWidth = baseStyle.getWidth() - imageSize - 3 * contentPadding - baseStyle.getRadius() / 3f;
        // Text and bar sizes scale with one unit of 1/32 of the content height, and the unit is
        // never below 1. For example, a content height of 32 gives unit 1, so the title is 7, info
        // text 5.5, the bar 2, lyrics 6 and sub-lyrics 5.
        float contentUnit = Math.max(contentHeight / 32f, 1f);
        this.titleSize = contentUnit * 7f;
        this.infoTextSize = contentUnit * 5.5f;
        this.progressHeight = contentUnit * 2f;
        this.lyricsSize = contentUnit * 6f;
        this.subLyricsSize = contentUnit * 5f;
        // The gap between the two lyric lines is 2.5 units but at most 2. With unit 1 this gives 6
        // + 5 + 2 = 13.
        float lyricsMinHeight = lyricsSize + subLyricsSize + Math.min(contentUnit * 2.5f, 2f);
        this.contentInterval = Math.min(contentUnit * 2.5f, 2f);
        // Subtracting the padding keeps the cover's corner curve in step with the panel's corner.
        // The result is clamped to between 0 and half the cover's side, so radius 12 with padding
        // 4 gives 8.
        float imageRadius = Math.clamp(baseStyle.getRadius() - contentPadding, 0f, imageSize / 2f);
        this.imageStyle = new SceneStyle(0, 0, imageSize, imageSize, imageRadius);
        this.titleStyle = SceneStyle.ofTextLayout(0, 0, contentWidth, titleSize);
        this.headStyle = new SceneStyle(0, 0, titleSize, titleSize, 0);
        this.statusStyle = new SceneStyle(0, 0, titleSize, titleSize, 0);
        this.lyricsStyle = new SceneStyle(0, 0, contentWidth, lyricsMinHeight, 0);
        this.artistsStyle = SceneStyle.ofTextLayout(0, 0, contentWidth, infoTextSize);
        // The play-time width starts at 0, and arrange sets the real width on its node.
        this.playTimeStyle = SceneStyle.ofTextLayout(0, 0, 0, infoTextSize);
        this.progressStyle = new SceneStyle(0, 0, contentWidth, progressHeight, progressHeight / 2f);
        this.imageStyle.setParent(baseStyle);
        this.titleStyle.setParent(baseStyle);
        this.headStyle.setParent(baseStyle);
        this.statusStyle.setParent(baseStyle);
        this.lyricsStyle.setParent(baseStyle);
        this.artistsStyle.setParent(baseStyle);
        this.playTimeStyle.setParent(baseStyle);
        this.progressStyle.setParent(baseStyle);

        // These slot names are the keys that the spec's leaves and the tree.node lookups below
        // use, so a renamed slot must be renamed in all three places.
        LayoutSlotRegistry slots = new LayoutSlotRegistry();
        slots.register("cover", imageStyle);
        slots.register("title", titleStyle);
        slots.register("head", headStyle);
        slots.register("status", statusStyle);
        slots.register("lyrics", lyricsStyle);
        slots.register("artists", artistsStyle);
        slots.register("playtime", playTimeStyle);
        slots.register("progress", progressStyle);

        // The head icon keeps at least 4 units of space on each side, even when contentInterval is
        // smaller.
        float headGap = Math.max(4f, contentInterval);
        // The extra radius/3 on the right padding matches the amount taken out of contentWidth.
        // The cover fills the height with aspect ratio 1, so it stays square. The status icon,
        // info row, progress bar and lyrics are flagged hideOnOverflow, with overflow orders 10,
        // 20 and 10 on the first three and minimum sizes set.
        BoxSpec spec = Layouts.hbox(root -> root
                        .padding(contentPadding, contentPadding, contentPadding + baseStyle.getRadius() / 3f, contentPadding)
                        .gap(contentPadding)
                        .alignItems(AlignItems.STRETCH)
                        .child(Layouts.leaf("cover", n -> n.height(SizeSpec.FILL).aspectRatio(1)))
                        .child(Layouts.vbox(content -> content
                                .grow(1)
                                .height(SizeSpec.FILL)
                                .alignItems(AlignItems.STRETCH)
                                .padding(0, 1, 0, 0)
                                .gap(0)
                                .justifyContent(JustifyContent.CENTER_IF_SINGLE)
                                .child(Layouts.hbox(titleRow -> titleRow
                                        .height(titleSize)
                                        .alignItems(AlignItems.CENTER)
                                        .justifyContent(JustifyContent.END)
                                        .margin(0, 0, 0, contentInterval / 2f)
                                        .child(Layouts.leaf("title", n -> n.grow(1).height(titleSize)))
                                        .child(Layouts.leaf("head", n -> n
                                                .width(titleSize)
                                                .height(titleSize)
                                                .margin(headGap, 0, headGap, 0)))
                                        .child(Layouts.leaf("status", n -> n
                                                .width(titleSize)
                                                .height(titleSize)
                                                .overflowOrder(10)
                                                .hideOnOverflow(true)
                                                .minWidth(titleSize)))))
                                .child(Layouts.vbox(middle -> middle
                                        .grow(1)
                                        .alignItems(AlignItems.STRETCH)
                                        .collapseWhenEmptyAndTrailing(true)
                                        .child(Layouts.leaf("lyrics", n -> n.height(SizeSpec.FILL)
                                                .hideOnOverflow(true)
                                                .minHeight(lyricsMinHeight)))))
                                .child(Layouts.hbox(infoRow -> infoRow
                                        .height(infoTextSize)
                                        .gap(contentInterval)
                                        .overflowOrder(20)
                                        .hideOnOverflow(true)
                                        .minHeight(infoTextSize)
                                        .child(Layouts.leaf("artists", n -> n.grow(1)
                                                .shrink(1).minWidth(0)
                                                .height(infoTextSize)))
                                        .child(Layouts.leaf("playtime", n -> n.height(infoTextSize).shrink(0).minWidth(0)))))
                                .child(Layouts.leaf("progress", n -> n.height(progressHeight)
                                        .overflowOrder(10)
                                        .hideOnOverflow(true)
                                        .minHeight(progressHeight)
                                        .margin(0, contentInterval / 2f, 0, 1))))));
        // The three nodes that arrange changes are looked up once here, so arrange does no lookup
        // by name.
        this.tree = LayoutCompiler.compile(spec, slots);
        this.headNode = tree.node("head");
        this.statusNode = tree.node("status");
        this.playTimeNode = tree.node("playtime");
    }

    public static HudLayouts create(SceneStyle baseStyle) {
        return new HudLayouts(baseStyle);
    }

    /**
     * Only a change in one of the three inputs touches the nodes and calls invalidate.
     * measureAndArrange runs on every call with baseStyle's current width and height.
     */
    public synchronized void arrange(boolean headVisible, boolean statusVisible, float playTimeWidth) {
        boolean changed = lastHeadVisible != headVisible
                || lastStatusVisible != statusVisible
                || lastPlayTimeWidth != playTimeWidth;
        if (changed) {
            lastHeadVisible = headVisible;
            lastStatusVisible = statusVisible;
            lastPlayTimeWidth = playTimeWidth;
            headNode.setVisible(headVisible);
            statusNode.setVisible(statusVisible);
            // A negative width is set on the node as 0. The raw value is still stored in
            // lastPlayTimeWidth, so the same negative input does not count as a change next time.
            playTimeNode.setWidth(Math.max(0, playTimeWidth));
            tree.invalidate();
        }
        tree.measureAndArrange(baseStyle.getWidth(), baseStyle.getHeight());
    }

}
