/*
 * Holds the static entry points that drive one frame of the scene renderer on the render thread.
 * beginFrame stamps the frame. afterGuiExtracted then runs the deferred backdrop passes and, when
 * the client UI is available, submits the UI frame's recordings batch by batch, running each
 * batch's blurs after its submission. It finally ends the scene frame. The blurs depend on this
 * order, because each one reads UI images that must already have been submitted.
 */
package indi.etern.musichud.client.ui.render;

import icyllis.arc3d.engine.ImmediateContext;
import icyllis.arc3d.granite.Recording;
import icyllis.modernui.core.Core;

import indi.etern.musichud.RuntimeFlags;
import indi.etern.musichud.client.ui.render.gpu.BlurRecordingContext;
import indi.etern.musichud.client.ui.render.gpu.MidFrameCommit;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The once-per-frame steps of the render runtime, called from the game's frame events on the
 * render thread: the frame stamp at frame start; after the frame's GUI is extracted (and Modern
 * UI has recorded its frame), the deferred backdrop passes, the blurs of the UI frame, then the
 * frame's end.
 */
public final class SceneFrameHooks {
    private SceneFrameHooks() {
    }

    public static void beginFrame() {
        RenderRuntime.getInstance().beginFrameStamp();
    }

    /**
     * Runs between GUI extraction and the GUI draw. The backdrop passes go first: they sample the
     * world in the main target and publish what the GUI and the UI frame draw.
     */
    public static void afterGuiExtracted() {
        RenderRuntime runtime = RenderRuntime.getInstance();
        runtime.drawDeferredBackdrop();
        // The UI frame is Modern UI's; without it none of its (or Arc3D's) classes may load.
        if (RuntimeFlags.isClientUiAvailable()) {
            // This step is skipped entirely without the client UI, so none of the Arc3D types it
            // uses are touched.
            handOverUiFrame(runtime);
        }
        // The frame ends here whether or not a scene rendered (the HUD may be hidden).
        runtime.endSceneFrame();
    }

    /**
     * Each blur reads a UI image drawn up to some point of the UI frame, so the UI work recorded
     * up to that point is submitted before the blurs of its batch run. The blur passes run on the
     * game's side of the hand-over between Arc3D and the game renderer.
     */
    private static void handOverUiFrame(RenderRuntime runtime) {
        // Blur sources drawn into the blur-only recording context this frame form one more batch.
        MidFrameCommit.commitIfPending(BlurRecordingContext.get());
        // For each commit in the returned list, its recording is submitted before the blurs of its
        // batch run. Each recording is closed in submit, so it is used only once.
        List<MidFrameCommit.Commit> commits = MidFrameCommit.takeAll();
        // With no commits and no pending blur there is no GPU work this frame, so the immediate
        // context is never looked up.
        if (commits.isEmpty() && !SceneBlurSlot.hasPending()) {
            return;
        }
        // The immediate context may be null. In that case submit and runBlurs skip the Arc3D side
        // but still close the recordings and run the blurs.
        ImmediateContext immediate = Core.peekImmediateContext();
        SceneGpuContext gpu = runtime.gpu();
        for (MidFrameCommit.Commit commit : commits) {
            submit(immediate, commit.recording());
            runBlurs(immediate, gpu, commit.batch());
        }
        // Requests made after the last commit (lyric line blurs never commit) see the whole frame.
        runBlurs(immediate, gpu, MidFrameCommit.currentBatch());
    }

    /**
     * The recording is closed in finally, even when there is no immediate context or addTask
     * throws.
     */
    private static void submit(@Nullable ImmediateContext immediate, Recording recording) {
        try {
            if (immediate != null) {
                immediate.addTask(recording);
                // SceneInterop decides whether the task is submitted right away. If it is not, the
                // flush in runBlurs pushes it out before any blur reads it.
                if (SceneInterop.requiresMidFrameSubmit()) {
                    immediate.submit();
                }
            }
        } finally {
            recording.close();
        }
    }

    /**
     * The order matters: Arc3D work is flushed first so the blur sources are on the GPU, then game
     * graphics state is prepared for the blur passes. restoreArc3d runs in finally, so Arc3D gets
     * its state back even if a blur throws.
     */
    private static void runBlurs(@Nullable ImmediateContext immediate, SceneGpuContext gpu, int batch) {
        if (immediate != null) {
            SceneInterop.flushArc3d(immediate);
        }
        SceneInterop.prepareGameGraphics();
        try {
            SceneBlurSlot.runAll(gpu, batch);
        } finally {
            SceneInterop.restoreArc3d();
        }
    }
}
