// Stand-in for Modern UI's UIManager: hosts the open MuiScreen's fragment in a window-sized root
// (with sub-windows for tooltips and popups), lays it out and draws it each frame on an ArcCanvas
// over a window-sized layer surface of the UI recording context, and turns the game's mouse and
// key input into view events. It can describe the tree.
package icyllis.modernui.mc;

import java.util.ArrayList;
import java.util.List;

import icyllis.arc3d.core.ColorSpaces;
import icyllis.arc3d.core.ImageInfo;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.modernui.ModernUI;
import icyllis.modernui.activity.OnBackPressedDispatcher;
import icyllis.modernui.core.Context;
import icyllis.modernui.core.Core;
import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.OneShotPreDrawListener;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.view.WindowManager;
import icyllis.modernui.widget.TextView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class UIManager {
    private static final int KEY_ESCAPE = 256;
    private static UIManager sInstance;

    private final Context mContext = ModernUI.getInstance();
    private final WindowRoot mRoot = new WindowRoot(mContext);
    private final OnBackPressedDispatcher mBackDispatcher = new OnBackPressedDispatcher(this::closeScreen);
    private final WindowManager mWindowManager = new WindowManager() {
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            mRoot.addView(view, params);
        }

        @Override
        public void removeView(View view) {
            mRoot.removeView(view);
        }
    };
    private MuiScreen mScreen;
    private Fragment mFragment;
    private boolean mHovering;
    /** The UI layer the views draw on, as big as the window (whose size is fixed here). */
    private GraniteSurface mLayer;

    private UIManager() {
    }

    public static synchronized UIManager getInstance() {
        if (sInstance == null) sInstance = new UIManager();
        return sInstance;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return mBackDispatcher;
    }

    /** The window manager of the hosted screen; null while no screen is hosted. */
    public WindowManager getWindowManager() {
        return mScreen == null ? null : mWindowManager;
    }

    public MuiScreen getScreen() {
        return mScreen;
    }

    public View getRootView() {
        return mRoot;
    }

    public void initScreen(MuiScreen screen) {
        if (mScreen == screen) {
            mRoot.requestLayout();
            return;
        }
        if (mScreen != null) removed(mScreen);
        mScreen = screen;
        mFragment = screen.getFragment();
        View content = mFragment.performCreate(mContext, mRoot);
        if (content != null) {
            mRoot.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mRoot.dispatchAttachedToWindow();
        doLayout();
    }

    private void doLayout() {
        var window = Minecraft.getInstance().getWindow();
        mRoot.measure(MeasureSpec.makeMeasureSpec(window.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(window.getHeight(), MeasureSpec.EXACTLY));
        mRoot.layout(0, 0, window.getWidth(), window.getHeight());
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (mScreen == null) return;
        if (mRoot.isLayoutRequested()) doLayout();
        OneShotPreDrawListener.dispatchPreDraw();
        if (mRoot.isLayoutRequested()) doLayout();
        if (mLayer == null) {
            var window = Minecraft.getInstance().getWindow();
            mLayer = GraniteSurface.makeRenderTarget(Core.requireUiRecordingContext(),
                    ImageInfo.make(window.getWidth(), window.getHeight(), 3, 2, ColorSpaces.SRGB), false, 0, "UI layer");
        }
        mRoot.draw(new ArcCanvas(mLayer.getCanvas()));
    }

    public void removed(MuiScreen screen) {
        if (screen != mScreen) return;
        mRoot.dispatchDetachedFromWindow();
        mRoot.removeAllViews();
        mFragment.performDestroy();
        mScreen = null;
        mFragment = null;
        mHovering = false;
    }

    private void closeScreen() {
        if (mScreen != null) Minecraft.getInstance().gui.setScreen(mScreen.getPreviousScreen());
    }

    private MotionEvent pointerEvent(int action) {
        var mouse = Minecraft.getInstance().mouseHandler;
        return MotionEvent.obtain(System.currentTimeMillis(), action, (float) mouse.xpos(), (float) mouse.ypos(), 0);
    }

    /** The cursor moved; the position is read from the game's mouse handler. */
    public void onHoverMove(boolean natural) {
        if (mScreen == null) return;
        mRoot.hover(pointerEvent(mHovering ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_HOVER_ENTER));
        mHovering = true;
    }

    public void onScroll(double scrollX, double scrollY) {
        if (mScreen == null) return;
        MotionEvent event = pointerEvent(MotionEvent.ACTION_SCROLL);
        event.setAxisValue(MotionEvent.AXIS_HSCROLL, (float) scrollX);
        event.setAxisValue(MotionEvent.AXIS_VSCROLL, (float) scrollY);
        mRoot.dispatchGenericMotionEvent(event);
    }

    /** The left button (0) pressed or released: a touch down or up at the cursor. */
    public boolean onMouseButton(int button, boolean pressed) {
        if (mScreen == null || button != 0) return false;
        return mRoot.dispatchTouchEvent(pointerEvent(pressed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP));
    }

    public boolean onKeyPress(int key, int scancode, int modifiers) {
        if (mScreen == null) return false;
        if (key == KEY_ESCAPE) {
            mBackDispatcher.onBackPressed();
            return true;
        }
        View focused = mRoot.findFocus();
        return focused != null && focused.onKeyDown(key, modifiers);
    }

    public boolean onKeyRelease(int key, int scancode, int modifiers) {
        return false;
    }

    public boolean onCharTyped(char ch) {
        View focused = mScreen == null ? null : mRoot.findFocus();
        return focused != null && focused.onCharTyped(ch);
    }

    // ---- description for the example host ----

    /** One line per view, indented by depth: class, visibility, window bounds, alpha, text. */
    public List<String> describeTree() {
        List<String> lines = new ArrayList<>();
        if (mScreen != null) describe(mRoot, 0, lines);
        return lines;
    }

    private static void describe(View view, int depth, List<String> out) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        StringBuilder sb = new StringBuilder("  ".repeat(depth));
        String name = view.getClass().getSimpleName();
        sb.append(name.isEmpty() ? view.getClass().getName() : name);
        sb.append(switch (view.getVisibility()) {
            case View.VISIBLE -> "";
            case View.INVISIBLE -> " INVISIBLE";
            default -> " GONE";
        });
        sb.append(" [").append(loc[0]).append(',').append(loc[1]).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getAlpha() != 1f) sb.append(String.format(" alpha=%.2f", view.getAlpha()));
        String text = textOf(view);
        if (!text.isEmpty()) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
        out.add(sb.toString());
        if (view instanceof ViewGroup group && view.getVisibility() != View.GONE) {
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, out);
        }
    }

    /**
     * The text a player sees on a view: its text, else (no text, or only the blank an icon span
     * covers) its content description.
     */
    public static String textOf(View view) {
        if (view instanceof TextView tv && !tv.getText().toString().isBlank()) return tv.getText().toString();
        CharSequence description = view.getContentDescription();
        return description == null ? "" : description.toString();
    }

    /**
     * The first shown view on screen whose text contains the given text, or null. An icon with no
     * text or description is found by its class name, as the printed tree names it.
     */
    public View findShownView(String text) {
        return mScreen == null ? null : find(mRoot, text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup group) {
            // Sub-windows and later children are on top, so they are searched first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        boolean named = textOf(view).contains(text) || view.getClass().getSimpleName().equals(text);
        return named && onScreen(view) ? view : null;
    }

    /** Whether some of the view lies inside each of its ancestors (not scrolled or paged away). */
    private static boolean onScreen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int l = loc[0], t = loc[1], r = l + view.getWidth(), b = t + view.getHeight();
        for (var p = view.getParent(); p instanceof View v; p = v.getParent()) {
            v.getLocationOnScreen(loc);
            l = Math.max(l, loc[0]);
            t = Math.max(t, loc[1]);
            r = Math.min(r, loc[0] + v.getWidth());
            b = Math.min(b, loc[1] + v.getHeight());
            if (l >= r || t >= b) return false;
        }
        return true;
    }

    /** The window: the fragment's view fills it; sub-windows sit where their params put them. */
    private static final class WindowRoot extends ViewGroup {
        WindowRoot(Context context) {
            super(context);
        }

        void hover(MotionEvent event) {
            dispatchHoverEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width), getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, height = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = 0, y = 0;
                if (child.getLayoutParams() instanceof WindowManager.LayoutParams p) {
                    x = switch (p.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL -> (width - w) / 2 + p.x;
                        case Gravity.RIGHT -> width - w - p.x;
                        default -> p.x;
                    };
                    y = switch (p.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                        case Gravity.CENTER_VERTICAL -> (height - h) / 2 + p.y;
                        case Gravity.BOTTOM -> height - h - p.y;
                        default -> p.y;
                    };
                }
                child.layout(x, y, x + w, y + h);
            }
        }
    }
}
